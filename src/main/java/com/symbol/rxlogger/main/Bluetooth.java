/*
 * Logs three Bluetooth states as 0/1 CSV columns: enabled, discoverable and connected. Each
 * collectData call queries the default adapter afresh through the static helpers, and these return
 * 0 when the device has no Bluetooth adapter.
 */
package com.symbol.rxlogger.main;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

// Bluetooth logging
public class Bluetooth extends LogModule
{
    public static final String TAG = "Bluetooth";

    public Bluetooth(Handler h, Context c)
    {
        super(h, c);

        CSVBuilder header = new CSVBuilder();
        header.append("BT Enabled");
        header.append("BT Discoverable");
        header.append("BT Connected");
        setHeader(header.toString());
    }

    public static int IsEnabled()
    {
        // 1 only when an adapter exists and is switched on.
        int enabled = 0;
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if ((btAdapter != null) && btAdapter.isEnabled())
        {
            enabled = 1;
        }
        return enabled;
    }

    public static int IsDiscoverable()
    {
        int discoverable = 0;
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only the connectable-and-discoverable scan mode counts; connectable-only or no scan mode
        // gives 0.
        if ((btAdapter != null) && ( btAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE ))
        {
            discoverable = 1;
        }
        return discoverable;
    }

    // The connection state is not determined; this always reports 0.
    public static int IsConnected()
    {
        int connected = 0;
        BluetoothAdapter.getDefaultAdapter();

        return connected;
    }

    public static String GetConnectedDeviceName()
    {
        return "not implemented";
    }

    @Override
    public String collectData()
    {
        // The column order must match the header built in the constructor.
        CSVBuilder logData = new CSVBuilder();
        logData.append(IsEnabled());
        logData.append(IsDiscoverable());
        logData.append(IsConnected());
        return logData.toString();
    }
}
