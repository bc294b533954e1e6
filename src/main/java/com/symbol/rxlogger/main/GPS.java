/*
 * Logs location as five CSV columns: latitude, longitude, altitude, speed and accuracy. Init
 * registers one listener with both the GPS and the network provider, and each fix from either
 * provider replaces mLocation under mLocationSync. collectData reads that location under the same
 * lock and falls back to the newest last-known location when no fix has arrived yet. When there is
 * still no location, every column is 0. DeInit removes the listener from both providers.
 */
package com.symbol.rxlogger.main;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class GPS extends LogModule
{
    public static final String TAG = "GPS";
    /**
     * 1 * 60 * 1000 = 60000 ms, used as the minimum time between location updates.
     */
    public static final int DEFAULT_GPS_UPDATE_FREQ = 1 * 60 * 1000; // 1 min

    private LocationManager mLocationManager = null;
    private LocationListener locationListener = new MyLocationListener();
    private Location mLocation = null;
    /**
     * Read only when Init registers the listener, so a value given to setGpsUpdateFreq takes
     * effect at the next Init.
     */
    private int mGpsUpdateFreq = DEFAULT_GPS_UPDATE_FREQ;

    /**
     * Lock that keeps a provider callback from replacing mLocation while collectData reads it or
     * fills it in.
     */
    Object mLocationSync;

    public GPS(Handler h, Context c)
    {
        super(h, c);
        
        CSVBuilder header = new CSVBuilder();
        header.append("Latitude");
        header.append("Longitude");
        header.append("Altitude");
        header.append("Speed");
        header.append("Accuracy");
        setHeader(header.toString());
        
        mLocationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        mLocationSync = new Object();
    }
    
    @Override
    public void Init()
    {
        super.Init();
        if (mLocationManager != null)
        {
            // A new listener on each Init; DeInit removes whichever listener was registered last.
            locationListener = new MyLocationListener();
            try
            {
                // Each provider is requested in its own try, so a failure for one, such as a
                // missing permission or an absent provider, does not stop registration with the
                // other; the minimum distance of 0 means updates are limited by time only.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mGpsUpdateFreq, 0, locationListener);
            }
            catch (Exception e)
            {
                Log.w(TAG, "Could not request GPS updates: "+ e.getMessage());
            }

            try
            {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mGpsUpdateFreq, 0, locationListener);
            }
            catch (Exception f)
            {
                Log.w(TAG, "Could not request network location updates: "+ f.getMessage());
            }
        }
    }

    @Override
    public void DeInit()
    {
        if (mLocationManager != null)
        {
            mLocationManager.removeUpdates(locationListener);
        }
        super.DeInit();
    }

    public void setGpsUpdateFreq(int frequency)
    {
        mGpsUpdateFreq = frequency;
    }

    private class MyLocationListener implements LocationListener 
    {
        @Override
        public void onLocationChanged(Location loc) 
        {
            synchronized(mLocationSync)
            {
                mLocation = loc;
            }
            Log.d(TAG, "onLocChg: "+ loc);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Log.i(TAG, provider+" disabled");
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Log.i(TAG, provider+" enabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) 
        {
            Log.i(TAG, provider+" status changed:"+status);
        }
    }

    // Gets the most recent last known location from the network and GPS providers.
    private void getLastLocation()
    {
        Location locationGPS = null;
        Location locationNet = null;
        Location locationBest = null;
        boolean networkLocationEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsLocationEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (networkLocationEnabled)
        {
            locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (gpsLocationEnabled)
        {
            locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        // Picks the newer fix, and GPS wins ties: GPS at time 1000 and network at time 2000 gives
        // 1000 - 2000 < 0, so network is used; equal times keep GPS. A provider that is disabled
        // is never queried, so its location stays null.
        if (locationGPS != null)
        {
            if (locationNet != null && locationGPS.getTime() - locationNet.getTime() < 0)
            {
                locationBest = locationNet;
            }
            else
            {
                locationBest = locationGPS;
            }
        }
        else
        {
            locationBest = locationNet;
        }
        // Replaces the current location even when both last-known locations are null.
        mLocation = locationBest;
        Log.i(TAG, "Last location:"+ mLocation +" gpsenabled:"+ gpsLocationEnabled +" netenabled:"+ networkLocationEnabled);
    }

    /**
     * These getters return 0 when no location is known.
     */
    public double GetLat()
    {
        return (mLocation != null) ? mLocation.getLatitude() : 0;
    }

    public double GetLong()
    {
        return (mLocation != null) ? mLocation.getLongitude(): 0;
    }

    public double GetAltitude()
    {
        return (mLocation != null) ? mLocation.getAltitude(): 0;
    }

    public float GetSpeed()
    {
        return (mLocation != null) ? mLocation.getSpeed(): 0;
    }

    public float GetAccuracy()
    {
        return (mLocation != null) ? mLocation.getAccuracy(): 0;
    }

    @Override
    public String collectData()
    {
        double lat = 0;
        double lng = 0;
        double alt = 0;
        float  spd = 0;
        float acc = 0;
        // Holding the lock while copying means all five values come from the same Location.
        synchronized(mLocationSync)
        {
            // Last-known locations are checked only until a location is set; after that the stored
            // one is reused until a new fix replaces it.
            if (mLocation == null)
            {
                getLastLocation();
            }

            if (mLocation != null)
            {
                lat = mLocation.getLatitude();
                lng = mLocation.getLongitude();
                alt = mLocation.getAltitude();
                spd = mLocation.getSpeed();
                acc = mLocation.getAccuracy();
            }
        }
        // The column order must match the header built in the constructor.
        CSVBuilder logData = new CSVBuilder();
        logData.append(lat);
        logData.append(lng);
        logData.append(alt);
        logData.append(spd);
        logData.append(acc);
        return logData.toString();
    }
}
