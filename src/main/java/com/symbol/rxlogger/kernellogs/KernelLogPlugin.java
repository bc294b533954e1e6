/*
 * Runs a kernel-log collector on a KernelLogTask thread and drives it with handler messages.
 * onCreate starts binding to the privileged command runner, which is then exposed through
 * getPrivilegedCommandRunner. pluginInit registers the settings and extracts the bundled klogger
 * binary into the app's data directory. pluginStart waits briefly for the bind, starts a fresh
 * task, and waits until its handler is ready; when the plugin is enabled it sends the klogger path
 * and then the start message, and pluginStop sends the stop message. The bind callback and
 * waitForProxyBind share mProxyBoundLockObj to hand over the connection.
 */
package com.symbol.rxlogger.kernellogs;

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

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class KernelLogPlugin extends RxLoggerPluginService
{

    /**
     * Name/TAG of plugin
     */
    public static final String PLUGIN_NAME = "KernelLog";

    /**
     * The TAG of this plugin
     */
    public static final String TAG = "RxLoggerKernelLogPlugin";

    /**
     * Thread that handles the kernel log messages
     */
    private KernelLogTask mMonitorThread = null;

    /**
     * klogger config string
     */
    public static final String KLOGGER_FILENAME_KEY = "KLogger filename";

    /**
     * Kernel Logger filename
     */
    public String mKLoggerFileName = null;

    /**
     * Set in onServiceConnected and cleared on disconnect, so callers of
     * getPrivilegedCommandRunner must cope with null.
     */
    private IPrivilegedCommandRunner mProxyRunner = null;
    /**
     * True only when bindService accepted the request; waitForProxyBind does not wait when it is
     * false.
     */
    private boolean mBindPending = false;
    /**
     * Monitor that onServiceConnected notifies and waitForProxyBind waits on.
     */
    private Object mProxyBoundLockObj = new Object();

    private ServiceConnection mProxyRunnerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            mProxyRunner = IPrivilegedCommandRunner.Stub.asInterface(service);
            Log.i(TAG, "mProxyRunner connected to:" + className.toString());
            // notifyAll under the lock wakes a pluginStart thread blocked in waitForProxyBind as
            // soon as the runner arrives, instead of leaving it asleep for the full timeout.
            synchronized (mProxyBoundLockObj)
            {
                mProxyBoundLockObj.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Log.i(TAG, "mProxyRunner disconnected from:" + className.toString());
            mProxyRunner = null;
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            // Binding at creation, before pluginStart, gives the connection time to arrive; a
            // SecurityException leaves mBindPending false.
            mBindPending = bindService(new Intent(IPrivilegedCommandRunner.class.getName()),
                    mProxyRunnerConnection, Context.BIND_AUTO_CREATE);
        }
        catch (SecurityException e)
        {
            Log.e(TAG, "Exception binding to proxy: " + e.getMessage());
        }
        Log.i(TAG, "Pending priv cmd runner:"+mBindPending);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.i(TAG, "Release connection to the priv cmd runner:"+mBindPending);
        try
        {
            // Unbinding is attempted without checking the bind state, and any exception it throws
            // is logged and ignored.
            unbindService(mProxyRunnerConnection);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception unbinding from proxy: " + e.getMessage());
        }
    }

    public IPrivilegedCommandRunner getPrivilegedCommandRunner()
    {
        return mProxyRunner;
    }

    @Override
    public void pluginInit()
    {
        addConfigBoolean("Enable Plugin", false);
        addConfigString("Log Path", KernelLogTask.DEFAULT_LOG_PATH);
        addConfigString("Kernel Log Filename", KernelLogTask.DEFAULT_KERNEL_LOG_FILENAME);
        addConfigInt("Max Kernel Log Size (KB)", KernelLogTask.DEFAULT_KERNEL_LOG_SIZE);
        addConfigInt("Kernel Log Interval (msec)", KernelLogTask.DEFAULT_KERNEL_LOG_INTERVAL);//30 Sec Period
        addConfigInt("Kernel Log File Count", 2);

        //Attempt to find the App data dir
        String appPath = null;
        try
        {
            // dataDir is the app's private data directory; if the lookup fails, appPath and
            // mKLoggerFileName both stay null and nothing is extracted.
            appPath = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;
            Log.d(TAG, "App path is: " + appPath);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Error getting app path", e);
        }

        if (appPath != null && appPath.length() > 0)
        {

            mKLoggerFileName = appPath + '/' + "klogger";
            File kloggerFile = new File(mKLoggerFileName);

            // Check for the klogger
            if (!kloggerFile.exists())
            {
                try
                {
                    // Klogger doesn't exist - extract it from the APK
                    Log.d(TAG, "klogger not found, extracting...");
                    InputStream is = getAssets().open("klogger");
                    byte[] buffer = new byte[is.available()];
                    new DataInputStream(is).readFully(buffer);
                    is.close();
                    FileOutputStream fos = new FileOutputStream(mKLoggerFileName);
                    fos.write(buffer);
                    fos.close();
                    Log.d(TAG, "Done extracting klogger");
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Error opening klogger asset", e);
                }
            }
            else
            {
                Log.d(TAG, "klogger already exists");
            }
        }
    }

    @Override
    public void pluginStart(Bundle arguments)
    {
        publishLogMessage("Kernel Log Plugin Starting");

        // A missing runner is only logged, and the task starts anyway.
        if ( waitForProxyBind(500) == false )
        {
            Log.w(TAG, "No Command Runner!");
        }

        // Only logs whether the previous task is alive; it does not block or wait for it.
        joinOnMonitor(1000);

        Log.d(TAG, "Starting monitor thread (curr:" + mMonitorThread + ")");
        // Every start creates a new task and replaces mMonitorThread, and the previous one was
        // sent the stop message by pluginStop.
        mMonitorThread = new KernelLogTask(this, getApplicationInfo().dataDir);
        mMonitorThread.start();

        Log.d(TAG, "Waiting for monitor thread...");
        // Messages can be sent only after the task has created its handler, so this waits on the
        // task's lock object in a loop that rechecks isHandlerReady, which covers spurious wakeups
        // and a handler that was ready before the wait.
        synchronized (mMonitorThread.getLockObject())
        {
            while (!mMonitorThread.isHandlerReady())
            {
                try
                {
                    mMonitorThread.getLockObject().wait();
                }
                catch (InterruptedException e)
                {
                    Log.d(TAG, "Wait for handler interrupted");
                }
            }
        }

        if (getConfig().getBoolean("Enable Plugin", false))
        {
            // Message code 2 carries the klogger path in its bundle under KLOGGER_FILENAME_KEY; it
            // is queued before code 0, so the handler gets the path first.
            Message getFilename = Message.obtain(null, KernelLogTask.CREATE_KERNEL_LOG_PROC);
            Bundle filenameBundle = new Bundle();
            filenameBundle.putString(KLOGGER_FILENAME_KEY, mKLoggerFileName);
            getFilename.setData(filenameBundle);
            mMonitorThread.getHandler().sendMessage(getFilename);
        }

        // Launch main thread
        if (getConfig().getBoolean("Enable Plugin", false))
        {
            Message writeMain = Message.obtain(null, KernelLogTask.WRITE_KERNEL);
            mMonitorThread.getHandler().sendMessage(writeMain);
        }
    }

    @Override
    public void pluginStop()
    {

        if (mMonitorThread != null)
        {
            Log.d(TAG, "Got message to stop from main.");
            // Code 1 is handled on the task's own thread, and the joinOnMonitor call after it only
            // logs whether the task is alive.
            Message stop = Message.obtain(null, KernelLogTask.STOP);
            mMonitorThread.getHandler().sendMessage(stop);
            joinOnMonitor(1000);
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

    /**
     *
     * Log whether the monitor thread is still alive
     *
     * @param timeOut
     *  - not used
     *
     */
    void joinOnMonitor(int timeOut)
    {
        // The two liveness checks run back to back, so the logged time covers only the two isAlive
        // calls.
        long start = SystemClock.uptimeMillis();
        boolean wasAlive = false;
        boolean isAlive = false;
        if (mMonitorThread != null)
        {
            wasAlive = mMonitorThread.isAlive();
            if(wasAlive)
            {
                isAlive = mMonitorThread.isAlive();
            }
        }

        Log.i(TAG, "join on task:" + mMonitorThread +
                " (was alive:" + wasAlive +
                " is alive:" + isAlive +
                ") took "+ (SystemClock.uptimeMillis() - start) +"ms ");
    }

    /**
     *
     * Wait for the priv cmd runner bind to complete
     *
     * @param timeOut
     *  - max wait time in continuation
     *
     *@return
     *  - True if the proxy is bound/connected
     *  - False if bind timed out
     *
     */
    boolean waitForProxyBind(int timeOut)
    {
        // Returns false at once when no bind was requested; otherwise it waits at most timeOut ms
        // a single time and returns true only if mProxyRunner is set afterwards.
        boolean bound = false;
    /*
        if the bind is pending and the interface is not ready, start an atomic wait operation with
        try/catch block to capture the timeout
     */
        if(mBindPending)
        {
            synchronized (mProxyBoundLockObj)
            {
                long start = SystemClock.uptimeMillis();

                // Checking under the lock skips the wait when the connection has already arrived,
                // so the method then returns at once.
                if(mProxyRunner == null)
                {
                    try
                    {
                        mProxyBoundLockObj.wait(timeOut);
                    }
                    catch (InterruptedException e)
                    {
                        Log.w(TAG, "Wait for proxy bind interrupted");
                    }
                }

                Log.i(TAG, "Proxy bind took: "+ (SystemClock.uptimeMillis() - start) +" ms " +
                        "- proxy:"+mProxyRunner);

            }
            bound = (mProxyRunner != null);
        }
        return bound;
    }
}
