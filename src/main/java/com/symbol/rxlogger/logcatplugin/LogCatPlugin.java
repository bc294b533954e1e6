package com.symbol.rxlogger.logcatplugin;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.symbol.rxlogger.plugininterface.RxLoggerPluginService;

public class LogCatPlugin extends RxLoggerPluginService {

    public static final String PLUGIN_NAME = "LogCatPlugin";

    /* Debugging purpose */
    public static final String TAG = "RxLoggerLogCatPlugin";

    private LogCatTask mMonitorThread = null;

    @Override
    public void pluginInit() {
        addConfigString("Log path", LogCatTask.DEAFULT_LOG_PATH);
        addConfigString("-+-+(o)Main", "main logcat buffer");
        addConfigBoolean("Enable main logcat", LogCatTask.DEAFULT_LOG_MAIN);
        addConfigInt("Main log interval (msec)", 30000);
        addConfigString("Main log filename", "Main");
        addConfigInt("Main log file count", 2);
        addConfigInt("Max main log size (KB)", 512);
        addConfigString("Main log filter", "");
        addConfigString("-+-+(o)Event", "event logcat buffer");
        addConfigBoolean("Enable event logcat", LogCatTask.DEAFULT_LOG_EVENTS);
        addConfigInt("Event log interval (msec)", 30000);
        addConfigString("Event log filename", "Event");
        addConfigInt("Event log file count", 2);
        addConfigInt("Max event log size (KB)", 512);
        addConfigString("Event log filter", "");
        addConfigString("-+-+(o)Radio", "radio logcat buffer");
        addConfigBoolean("Enable radio logcat", LogCatTask.DEAFULT_LOG_RADIO);
        addConfigInt("Radio log interval (msec)", 30000);
        addConfigString("Radio log filename", "Radio");
        addConfigInt("Radio log file count", 2);
        addConfigInt("Max radio log size (KB)", 512);
        addConfigString("Radio log filter", "");
        addConfigString("-+-+(o)System", "system logcat buffer");
        addConfigBoolean("Enable system logcat", LogCatTask.DEAFULT_LOG_SYSTEM);
        addConfigInt("System log interval (msec)", 30000);
        addConfigString("System log filename", "System");
        addConfigInt("System log file count", 2);
        addConfigInt("Max system log size (KB)", 512);
        addConfigString("System log filter", "");
        addConfigString("-+-+(o)Concat", "Combined logcat");
        addConfigBoolean("Enable combined logcat", LogCatTask.DEAFULT_LOG_COMBINED);
        addConfigBoolean("Enable main buffer", LogCatTask.DEAFULT_LOG_COMBINED_MAIN);
        addConfigBoolean("Enable event buffer", LogCatTask.DEAFULT_LOG_COMBINED_EVENT);
        addConfigBoolean("Enable radio buffer", LogCatTask.DEAFULT_LOG_COMBINED_RADIO);
        addConfigBoolean("Enable system buffer", LogCatTask.DEAFULT_LOG_COMBINED_SYSTEM);
        addConfigInt("Combined log interval (msec)", 30000);
        addConfigString("Combined log filename", "Combined");
        addConfigInt("Combined log file count", 2);
        addConfigInt("Max combined log size (KB)", 512);
        addConfigString("Combined log filter", "");
    }

    @Override
    public void pluginStart(Bundle inputMessage) {
        if (mMonitorThread != null) {
            Log.d(TAG, "Monitor thread already running");
            return;
        }

        publishLogMessage("Logcat plugin starting");

        Log.d(TAG, "Starting monitor thread...");
        mMonitorThread = new LogCatTask(this);
        mMonitorThread.start();

        Log.d(TAG, "Waiting for monitor thread...");
        synchronized (mMonitorThread.getLockObject()) {
            while (!mMonitorThread.isHandlerReady()) {
                try {
                    mMonitorThread.getLockObject().wait();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Wait for handler interrupted");
                }
            }
        }

        if (getConfig().getBoolean("Enable main logcat", LogCatTask.DEAFULT_LOG_MAIN)) {
            Message writeMain = Message.obtain(null, 0);
            mMonitorThread.getHandler().sendMessage(writeMain);
        }
        if (getConfig().getBoolean("Enable radio logcat", LogCatTask.DEAFULT_LOG_RADIO)) {
            Message writeRadio = Message.obtain(null, 1);
            mMonitorThread.getHandler().sendMessage(writeRadio);
        }
        if (getConfig().getBoolean("Enable event logcat", LogCatTask.DEAFULT_LOG_EVENTS)) {
            Message writeEvents = Message.obtain(null, 2);
            mMonitorThread.getHandler().sendMessage(writeEvents);
        }
        if (getConfig().getBoolean("Enable system logcat", LogCatTask.DEAFULT_LOG_SYSTEM)) {
            Message writeSystem = Message.obtain(null, 3);
            mMonitorThread.getHandler().sendMessage(writeSystem);
        }
        if (getConfig().getBoolean("Enable combined logcat", LogCatTask.DEAFULT_LOG_COMBINED)) {
            Message writeCombined = Message.obtain(null, 4);
            mMonitorThread.getHandler().sendMessage(writeCombined);
        }
    }

    @Override
    public void pluginStop() {
        if (mMonitorThread != null) {
            Log.d(TAG, "GotMessage: Stop");
            Message stop = Message.obtain(null, 6);
            mMonitorThread.getHandler().sendMessage(stop);
            mMonitorThread = null;
        }
    }

    @Override
    public void pluginDeinit() {
    }

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }
}
