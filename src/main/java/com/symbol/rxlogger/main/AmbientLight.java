/*
 * Logs the ambient light level in lux as one CSV column. Init gets the sensor manager through the
 * stored context and registers this object for light sensor events; each event stores the reading
 * in a static field, which collectData reads. DeInit unregisters the listener. Both static fields
 * are shared by every instance, so a later constructor replaces the context that Init uses.
 */
package com.symbol.rxlogger.main;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

public class AmbientLight extends LogModule implements SensorEventListener
{
    private static final String TAG = "AmbientLight";

    private Sensor _lightSensor;
    private SensorManager _sensorManager;

    private static Context _context = null;
    /**
     * Stays -1 until the first light event arrives, or for good when the device has no light
     * sensor or no sensor manager.
     */
    private static int _sensorValue = -1;

    public AmbientLight(Handler h, Context c)
    {
        super(h, c);
        _context = c;
        CSVBuilder header = new CSVBuilder();
        header.append("Ambient Light (LUX)");
        setHeader(header.toString());
    }

    @Override
    public void Init()
    {
        super.Init();
        // Needs the context set by the constructor, so Init must run after construction.
        _sensorManager = (SensorManager)_context.getSystemService(Context.SENSOR_SERVICE);
        if (_sensorManager != null)
        {
            _lightSensor = _sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }
        if (_lightSensor != null)
        {
            _sensorManager.registerListener(this, _lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void DeInit()
    {
        super.DeInit();
        if ((_sensorManager != null) && (_lightSensor!= null ))
        {
            _sensorManager.unregisterListener(this, _lightSensor);
        }
    }

    public int getAmbientLightValue()
    {
        return _sensorValue;
    }

    @Override
    public String collectData()
    {
        CSVBuilder logData = new CSVBuilder();
        logData.append(getAmbientLightValue());
        return logData.toString();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT)
        {
            // For a light sensor values[0] is the level in lux; the cast truncates, so 123.9 is
            // logged as 123.
            _sensorValue = (int)event.values[0];
        }
    }
}
