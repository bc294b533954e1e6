/*
 * Registers the logcat plugin's settings and drives a LogCatTask worker thread through Android
 * messages. pluginInit declares settings for the main, event, radio and system buffers and a
 * combined log, each with an enable flag, interval, filename, file count, size limit and filter.
 * pluginStart creates and starts the worker, blocks until its handler is ready, then posts one
 * write message per enabled buffer. pluginStop posts STOP and drops the reference, so
 * mMonitorThread doubles as the running flag.
 */
package com.symbol.rxlogger.logcatplugin;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.symbol.rxlogger.plugininterface.RxLoggerPluginService;

public class LogCatPlugin extends RxLoggerPluginService {

    public static final String PLUGIN_NAME = "LogCatPlugin";

    /* Debugging purpose */
    public static final String TAG = "RxLoggerLogCatPlugin";

    /**
     * Null means no worker is running; pluginStart and pluginStop both test it before doing
     * anything.
     */
    private LogCatTask mMonitorThread = null;

    @Override
    public void pluginInit() {
        // These keys are the same strings pluginStart reads through getConfig(), so renaming one
        // side only makes the start path quietly fall back to the LogCatTask default. Entries
        // beginning with -+-+(o) are plain string settings registered ahead of each group.
        addConfigString("Log path", LogCatTask.DEFAULT_LOG_PATH);
        addConfigString("-+-+(o)Main", "main logcat buffer");
        addConfigBoolean("Enable main logcat", LogCatTask.DEFAULT_LOG_MAIN);
        addConfigInt("Main log interval (msec)", LogCatTask.DEFAULT_LOG_INTERVAL);
        addConfigString("Main log filename", "Main");
        addConfigInt("Main log file count", 2);
        addConfigInt("Max main log size (KB)", LogCatTask.DEFAULT_LOG_SIZE);
        addConfigString("Main log filter", "");
        addConfigString("-+-+(o)Event", "event logcat buffer");
        addConfigBoolean("Enable event logcat", LogCatTask.DEFAULT_LOG_EVENTS);
        addConfigInt("Event log interval (msec)", LogCatTask.DEFAULT_LOG_INTERVAL);
        addConfigString("Event log filename", "Event");
        addConfigInt("Event log file count", 2);
        addConfigInt("Max event log size (KB)", LogCatTask.DEFAULT_LOG_SIZE);
        addConfigString("Event log filter", "");
        addConfigString("-+-+(o)Radio", "radio logcat buffer");
        addConfigBoolean("Enable radio logcat", LogCatTask.DEFAULT_LOG_RADIO);
        addConfigInt("Radio log interval (msec)", LogCatTask.DEFAULT_LOG_INTERVAL);
        addConfigString("Radio log filename", "Radio");
        addConfigInt("Radio log file count", 2);
        addConfigInt("Max radio log size (KB)", LogCatTask.DEFAULT_LOG_SIZE);
        addConfigString("Radio log filter", "");
        addConfigString("-+-+(o)System", "system logcat buffer");
        addConfigBoolean("Enable system logcat", LogCatTask.DEFAULT_LOG_SYSTEM);
        addConfigInt("System log interval (msec)", LogCatTask.DEFAULT_LOG_INTERVAL);
        addConfigString("System log filename", "System");
        addConfigInt("System log file count", 2);
        addConfigInt("Max system log size (KB)", LogCatTask.DEFAULT_LOG_SIZE);
        addConfigString("System log filter", "");
        addConfigString("-+-+(o)Concat", "Combined logcat");
        addConfigBoolean("Enable combined logcat", LogCatTask.DEFAULT_LOG_COMBINED);
        // These four flags choose buffers for the combined log; pluginStart itself checks only the
        // combined enable flag above them.
        addConfigBoolean("Enable main buffer", LogCatTask.DEFAULT_LOG_COMBINED_MAIN);
        addConfigBoolean("Enable event buffer", LogCatTask.DEFAULT_LOG_COMBINED_EVENT);
        addConfigBoolean("Enable radio buffer", LogCatTask.DEFAULT_LOG_COMBINED_RADIO);
        addConfigBoolean("Enable system buffer", LogCatTask.DEFAULT_LOG_COMBINED_SYSTEM);
        addConfigInt("Combined log interval (msec)", LogCatTask.DEFAULT_LOG_INTERVAL);
        addConfigString("Combined log filename", "Combined");
        addConfigInt("Combined log file count", 2);
        addConfigInt("Max combined log size (KB)", LogCatTask.DEFAULT_LOG_SIZE);
        addConfigString("Combined log filter", "");
    }

    @Override
    public void pluginStart(Bundle inputMessage) {
        // Without this guard a second start would build another worker and overwrite the only
        // reference to the first, which pluginStop could then no longer reach.
        if (mMonitorThread != null) {
            Log.d(TAG, "Monitor thread already running");
            return;
        }

        publishLogMessage("Logcat plugin starting");

        Log.d(TAG, "Starting monitor thread...");
        mMonitorThread = new LogCatTask(this);
        mMonitorThread.start();

        Log.d(TAG, "Waiting for monitor thread...");
        // getHandler() is used only after isHandlerReady() turns true, and the check and wait()
        // share the task's lock object as their monitor. The loop rechecks after every wakeup, and
        // an interrupt is only logged, so the wait resumes until the handler is ready.
        synchronized (mMonitorThread.getLockObject()) {
            while (!mMonitorThread.isHandlerReady()) {
                try {
                    mMonitorThread.getLockObject().wait();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Wait for handler interrupted");
                }
            }
        }

        // Each enabled buffer gets exactly one message, sent in the order main, radio, event,
        // system, combined. A flag missing from the config uses the matching LogCatTask default.
        if (getConfig().getBoolean("Enable main logcat", LogCatTask.DEFAULT_LOG_MAIN)) {
            Message writeMain = Message.obtain(null, LogCatTask.WRITE_MAIN);
            mMonitorThread.getHandler().sendMessage(writeMain);
        }
        if (getConfig().getBoolean("Enable radio logcat", LogCatTask.DEFAULT_LOG_RADIO)) {
            Message writeRadio = Message.obtain(null, LogCatTask.WRITE_RADIO);
            mMonitorThread.getHandler().sendMessage(writeRadio);
        }
        if (getConfig().getBoolean("Enable event logcat", LogCatTask.DEFAULT_LOG_EVENTS)) {
            Message writeEvents = Message.obtain(null, LogCatTask.WRITE_EVENTS);
            mMonitorThread.getHandler().sendMessage(writeEvents);
        }
        if (getConfig().getBoolean("Enable system logcat", LogCatTask.DEFAULT_LOG_SYSTEM)) {
            Message writeSystem = Message.obtain(null, LogCatTask.WRITE_SYSTEM);
            mMonitorThread.getHandler().sendMessage(writeSystem);
        }
        if (getConfig().getBoolean("Enable combined logcat", LogCatTask.DEFAULT_LOG_COMBINED)) {
            Message writeCombined = Message.obtain(null, LogCatTask.WRITE_COMBINED);
            mMonitorThread.getHandler().sendMessage(writeCombined);
        }
    }

    @Override
    public void pluginStop() {
        if (mMonitorThread != null) {
            Log.d(TAG, "GotMessage: Stop");
            // Stop goes through the handler queue, so it lands after any write messages already
            // posted. Clearing the field lets a later pluginStart build a fresh worker.
            Message stop = Message.obtain(null, LogCatTask.STOP);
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
