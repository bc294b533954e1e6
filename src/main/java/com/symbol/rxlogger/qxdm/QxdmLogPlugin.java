/*
 * RxLogger plugin service that runs QXDM diagnostic logging on a separate QxdmLogTask thread and
 * keeps a binding to a privileged command runner. onCreate starts the bind and onDestroy releases
 * it; the connection callbacks set or clear mProxyRunner and wake any thread waiting in
 * waitForProxyBind. pluginInit registers the config keys and looks up the app data directory;
 * pluginStart then creates a fresh task with that directory, blocks until the task's handler is
 * ready, and, if "Enable Plugin" is set, queues a create-log message followed by a write message.
 * pluginStop queues STOP to the running task.
 */
package com.symbol.rxlogger.qxdm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;
import com.symbol.rxlogger.plugininterface.RxLoggerPluginService;

public class
        QxdmLogPlugin extends RxLoggerPluginService {

    public static final String TAG = "RxLoggerQxdmLogPlugin";

    private QxdmLogTask mMonitorThread = null;
    public static final String QXDM_FILENAME_KEY = "QxdmLogger filename";
    public String mQxdmLoggerFileName = null;

    private IPrivilegedCommandRunner mProxyRunner = null;
    /**
     * True only when bindService accepted the request; it stays false after a SecurityException,
     * which makes waitForProxyBind return false at once.
     */
    private boolean mBindPending = false;
    /**
     * Monitor that onServiceConnected notifies and waitForProxyBind waits on.
     */
    private Object mProxyBoundLockObj = new Object();

    @Override
    public void onCreate() {
        super.onCreate();

        // Bind to the system-privileged command runner
        try {
            // The bind is asynchronous: the return value only says the bind was started, and
            // mProxyRunner is set later in onServiceConnected.
            mBindPending= bindService(new Intent(IPrivilegedCommandRunner.class.getName()),
                    mProxyRunnerConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "Exception binding to proxy: " + e.getMessage());
        }
        Log.i(TAG, "Pending priv cmd runner:" + mBindPending);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release connection to the system-privileged command runner
        Log.i(TAG, "Release connection to the priv cmd runner:" +
                mBindPending);
        try {
            // Wrapped in a catch because Android throws IllegalArgumentException when the
            // connection was never registered, as happens if the bind in onCreate failed.
            unbindService(mProxyRunnerConnection);
        } catch (Exception e) {
            Log.e(TAG, "Exception unbinding from proxy: " + e.getMessage());
        }
    }

    // Connect to the system-privileged command runner
    private ServiceConnection mProxyRunnerConnection =
            new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    mProxyRunner = IPrivilegedCommandRunner.Stub.asInterface(service);
                    Log.i(TAG, "mProxyRunner connected to:" + className.toString());
                    // mProxyRunner is assigned before this block, so a waiter woken here sees it
                    // non-null.
                    synchronized (mProxyBoundLockObj) {
                        mProxyBoundLockObj.notifyAll();
                    }

                }
                public void onServiceDisconnected(ComponentName className) {
                    Log.i(TAG, "mProxyRunner disconnected from:" + className.toString());
                    // From here getPrivilegedCommandRunner returns null until the service connects
                    // again.
                    mProxyRunner = null;
                }
            };

    // accessor to shared privileged command runner
    public IPrivilegedCommandRunner getPrivilegedCommandRunner() { return mProxyRunner; }

    public static final String PLUGIN_NAME = "QxdmLog";
    /**
     * App data directory handed to each new QxdmLogTask; it stays null if the package lookup below
     * fails.
     */
    private String dir;


    public void pluginInit() {
        // pluginStart reads these keys back by their exact strings, and "Enable Plugin" defaults
        // to false, so no log messages are queued until it is turned on.
        addConfigBoolean("Enable Plugin", false);
        addConfigBoolean("Use default path and name", true);
        addConfigString("Log Path", QxdmLogTask.DEFAULT_LOG_PATH);
        addConfigString("Qxdm Log Filename", "diag_log_<date>_<time>.qmdl");
        addConfigString("-+-+(o)filter", "choose log filter");
        addConfigBoolean("234G", false);
        addConfigBoolean("CS", false);
        addConfigBoolean("GNSS", false);
        addConfigBoolean("NW", false);
        addConfigBoolean("PS", false);
        addConfigBoolean("SIM", false);
        addConfigBoolean("SMS", false);
        addConfigBoolean("STK", false);
        addConfigBoolean("User Defined", false);

        try {
            dir = this.getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;
            Log.d(TAG, "App path is: " + dir);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error getting app path", e);
        }


    }

    @Override
    public void pluginStart(Bundle config) {
        publishLogMessage("Qxdm Log Plugin Starting");

        joinOnMonitor(1000);

        Log.d(TAG,"Starting monitor thread (curr:" + mMonitorThread + ")");
        // A new task is built on every start, and the field now points at it instead of any
        // earlier task.
        mMonitorThread = new QxdmLogTask(this, dir);
        mMonitorThread.start();

        Log.d(TAG,"Waiting for monitor thread...");
        // The wait runs in a loop, so spurious wakeups and interrupts only cause another check;
        // this blocks until the task reports its handler ready, which relies on the task notifying
        // this lock object.
        synchronized (mMonitorThread.getLockObject()) {
            while (!mMonitorThread.isHandlerReady()) {
                try {
                    mMonitorThread.getLockObject().wait();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Wait for handler interrupted");
                }
            }
        }

        //Check if Plugin is Enabled
        if (getConfig().getBoolean("Enable Plugin", false) == true) {
            // message 2: hand the log filename to the task
            Message getFilename =
                    Message.obtain(null, QxdmLogTask.CREATE_QXDM_LOG_PROC);
            // The bundle carries whatever mQxdmLoggerFileName holds at this moment, null included.
            Bundle filenameBundle = new Bundle();
            filenameBundle.putString(QXDM_FILENAME_KEY, mQxdmLoggerFileName);
            getFilename.setData(filenameBundle);
            mMonitorThread.getHandler().sendMessage(getFilename);
        }

        // Both messages go to the same handler queue, so the task handles the create-log message
        // before the write message.
        if (getConfig().getBoolean("Enable Plugin", false) == true) {
            // message 0: start writing the log
            Message writeMain =
                    Message.obtain(null, QxdmLogTask.WRITE_QXDM);
            mMonitorThread.getHandler().sendMessage(writeMain);
        }
    }

    public void pluginStop() {
        // Calling stop before any start does nothing.
        if (mMonitorThread != null) {
            Log.d(TAG, "Got message to stop from main.");
            // message 1: stop the task
            Message stopMon =
                    Message.obtain(null, QxdmLogTask.STOP);
            mMonitorThread.getHandler().sendMessage(stopMon);
            joinOnMonitor(1000);
        }
    }

    public void pluginDeinit() {
    }

    public String getPluginName() {
        return PLUGIN_NAME;
    }

    void joinOnMonitor(int timeOut) {
        // Start time is taken only so the log line can report how long the check took.
        long start = SystemClock.uptimeMillis();
        boolean wasAlive = false;
        boolean isAlive = false;
        if (mMonitorThread != null) {
            wasAlive = mMonitorThread.isAlive();
            if (wasAlive) {
                // only checks liveness, does not actually join
                isAlive = mMonitorThread.isAlive();
            }
        }
        Log.i(TAG, "join on task:" + mMonitorThread + " (was alive:" + wasAlive + " is alive:" +
                isAlive + ") took " + (SystemClock.uptimeMillis() - start) + "ms ");
    }


    boolean waitForProxyBind(int timeOut) {
        boolean bound = false;

        // When no bind was started there is nothing to wait for, so the result is false.
        if (mBindPending) {
            synchronized (mProxyBoundLockObj) {
                long start = SystemClock.uptimeMillis();
                // The check and the wait both happen under the lock, and onServiceConnected must
                // take the same lock to notify, so a connection cannot be missed between them;
                // with timeOut 1000 the wait ends on notifyAll or after about one second.
                if (mProxyRunner == null) {
                    try {
                        mProxyBoundLockObj.wait(timeOut);
                    } catch (InterruptedException e) {
                        Log.w(TAG, "Wait for proxy bind interrupted");
                    }
                }
                Log.i(TAG, "Proxy bind took: " + (SystemClock.uptimeMillis() - start)
                        + " ms - proxy:" + mProxyRunner);
            }
            // bound is decided only by whether a runner has been set, so a wait that times out
            // gives false.
            bound = (mProxyRunner != null);
        }
        return bound;
    }

}
