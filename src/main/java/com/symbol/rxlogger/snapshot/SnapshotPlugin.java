/*
 * Runs a snapshot plugin on top of RxLoggerPluginService. pluginInit registers the plugin's
 * configuration entries, using SnapshotTask's defaults as their initial values. pluginStart
 * launches a SnapshotTask thread, blocks until that thread's handler is ready, then posts a
 * TAKE_SNAPSHOT message to it. pluginStop posts STOP and drops the reference. The mMonitorThread
 * field is the state these methods share, and starting again while a task exists stops the old one
 * first.
 */
package com.symbol.rxlogger.snapshot;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.symbol.rxlogger.plugininterface.RxLoggerPluginService;

public class SnapshotPlugin extends RxLoggerPluginService
{
    public static final String TAG = "SnapshotPlugin";

    public static final String PLUGIN_NAME = "SnapshotPlugin";


    Messenger mMonitorService = null;

    /**
     * Null means no task is held; pluginStart sets it and pluginStop clears it.
     */
    private SnapshotTask mMonitorThread = null;



    // ============================================================
    // RxLoggerPluginService Virtual function overrides
    // ============================================================
    @Override
    public void pluginInit()
    {

        // Each entry pairs a label with a SnapshotTask default, so the defaults live in one place.
        addConfigString("Log path", SnapshotTask.DEFAULT_LOG_PATH);
        addConfigString("Log filename", SnapshotTask.DEFAULT_LOG_FILENAME);
        addConfigInt("Log Interval (ms)", SnapshotTask.DEFAULT_LOG_INTERVAL);
        addConfigInt("Time to keep (s)", SnapshotTask.DEFAULT_TIME_TO_KEEP);
        addConfigString("Snapshot Section Tag", SnapshotTask.DEFAULT_SECTION_TAG);

        addConfigBoolean("Top", SnapshotTask.DEFAULT_LOG_TOP);
        addConfigBoolean("CPU Info", SnapshotTask.DEFAULT_LOG_CPUINFO);

        addConfigBoolean("Memory Info", SnapshotTask.DEFAULT_LOG_MEMINFO);
        addConfigBoolean("Battery Info", SnapshotTask.DEFAULT_LOG_BATTERY);
        addConfigBoolean("Wake Locks", SnapshotTask.DEFAULT_LOG_WAKELOCKS);

        addConfigBoolean("Time In State", SnapshotTask.DEFAULT_LOG_TIS);
        addConfigBoolean("Processes", SnapshotTask.DEFAULT_LOG_PROCESSES);
        addConfigBoolean("Threads", SnapshotTask.DEFAULT_LOG_THREADS);
        addConfigBoolean("Properties", SnapshotTask.DEFAULT_LOG_PROPS);
        addConfigBoolean("Interfaces", SnapshotTask.DEFAULT_LOG_NETWORK_INTERFACES);
        addConfigBoolean("IP Routing Table", SnapshotTask.DEFAULT_LOG_NETWORK_ROUTES);
        addConfigBoolean("Connectivity", SnapshotTask.DEFAULT_LOG_NETWORK_CONN);

        addConfigBoolean("Wifi", SnapshotTask.DEFAULT_LOG_NETWORK_WIFI);

        addConfigBoolean("Network Usage", SnapshotTask.DEFAULT_LOG_NETWORK_NETUSE);
        addConfigBoolean("Filesystems", SnapshotTask.DEFAULT_LOG_FILESYSTEM);
        addConfigBoolean("Disk Usage", SnapshotTask.DEFAULT_LOG_DISK_USAGE);
        addConfigBoolean("Usage Stats", SnapshotTask.DEFAULT_LOG_DISK_STATS);

    }

    @Override
    public void pluginStart(Bundle config)
    {

        publishLogMessage("Snapshot plugin starting");

        // A repeated start stops the old task first; replacing the field without doing so would
        // leave that thread running with no reference left to send it STOP.
        if ( mMonitorThread != null )
        {
            Log.i(TAG, "Monitor thread already running - STOP, then continue.");
            pluginStop();
        }

        Log.d(TAG, "Starting monitor thread...");
        mMonitorThread = new SnapshotTask(this);
        mMonitorThread.start();

        Log.d(TAG, "Waiting for monitor thread...");

        // Wait for handler to be ready
        synchronized (mMonitorThread.getLockObject())
        {
            // Waiting in a loop rechecks readiness after every wakeup, so getHandler below is only
            // called once isHandlerReady has returned true.
            while (!mMonitorThread.isHandlerReady())
            {
                try
                {
                    mMonitorThread.getLockObject().wait();
                }
                catch (InterruptedException e)
                {
                    // The interrupt is only logged and the loop waits again, so this method does
                    // not return before the handler is ready.
                    Log.d(TAG,"Wait for handler interrupted");
                }
            }
        }

        // Send the initial write message to the monitor thread
        Message msg = new Message();
        // Only this first snapshot request is sent from here; what follows it is up to
        // SnapshotTask.
        msg.what = SnapshotTask.TAKE_SNAPSHOT;
        mMonitorThread.getHandler().sendMessage(msg);

    }

    @Override
    public void pluginStop()
    {
        Log.d(TAG, "pluginStop - running?:" + (mMonitorThread != null));

        if (mMonitorThread != null)
        {
            // Send stop message to thread
            Message msg = new Message();
            msg.what = SnapshotTask.STOP;
            mMonitorThread.getHandler().sendMessage(msg);
            // Clearing the field right after queuing STOP lets a later pluginStart create a fresh
            // task without waiting for the old thread to finish.
            mMonitorThread = null;
        }
    }

    @Override
    public void pluginDeinit()
    {
    }

    @Override
    public String getPluginName()
    {
        return PLUGIN_NAME;
    }
}
