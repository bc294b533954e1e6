/*
 * Watches the directory that holds the device's stack-trace file and copies each finished or
 * moved-in file there into a configurable log directory. pluginStart binds to the privileged
 * command runner, and its onServiceConnected callback runs anrLogic. anrLogic reads the
 * dalvik.vm.stack-trace-file property, makes the trace directory exist and be readable and
 * writable through the runner, deletes an oversized existing trace file, and starts a
 * FileObserver. Observer events are debounced with a Timer, so a burst of writes leads to a single
 * copy pass. pluginStop stops the observer and unbinds, and mProxyRunner is shared between the
 * connection callbacks, anrLogic and pluginStop.
 */
package com.symbol.rxlogger.anrplugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;
import com.symbol.rxlogger.main.Utility;
import com.symbol.rxlogger.plugininterface.RxLoggerPluginService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ANRPlugin extends RxLoggerPluginService
{
    /**
     * Name/TAG of plugin
     */
    public static final String PLUGIN_NAME = "ANRPlugin";
    /**
     * Default copy destination, built once when the class loads from Utility.getStoragePath(); it
     * is registered under ANR_LOG_DIR in pluginInit and used again whenever that setting reads
     * back null.
     */
    public static final String ANR_DEFAULT_LOG_DIR = Utility.getStoragePath().getPath() + "/RxLogger/anr/";
    /**
     * Milliseconds the copy pass waits after the latest observer event; each new event restarts
     * this wait.
     */
    public static final int ANR_DEBOUNCE_DELAY = 3000;
    public static final String ANR_LOG_DIR = "Log path";
    public static final String ANR_LOG_SIZE = "Max file size (KB)";
    /**
     * Kept in kilobytes and multiplied by 1024 at every comparison, so the default allows
     * 5,242,880 bytes.
     */
    public static final int ANR_DEFAULT_LOG_SIZE = 5 * 1024; // 5 MB

    @Override
    public void pluginInit()
    {
        // Both entries are registered with defaults, so the getConfig() reads in anrLogic and in
        // the timer task always have a fallback value.
        addConfigString(ANR_LOG_DIR, ANR_DEFAULT_LOG_DIR);
        addConfigInt(ANR_LOG_SIZE, ANR_DEFAULT_LOG_SIZE);
    }

    /**
     * The TAG of this plugin
     */
    public static final String TAG = PLUGIN_NAME;

    /**
     * Set only once anrLogic finds the trace directory and stays null otherwise, which is why
     * pluginStop checks it before stopWatching.
     */
    FileObserver mFileObserver = null;

    /**
     * Non-null only while the privileged runner is connected; it is set and cleared by
     * mProxyRunnerConnection and used by anrLogic to create the directory and change its
     * permissions.
     */
    private IPrivilegedCommandRunner mProxyRunner = null;

    private ServiceConnection mProxyRunnerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Assigned before anrLogic runs, so wait4service sees it at its first loop check and
            // returns true, and all plugin setup runs on this connection callback.
            mProxyRunner = IPrivilegedCommandRunner.Stub.asInterface(service);
            anrLogic(wait4service());

        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // anrLogic and pluginStop test this for null, so clearing it makes them skip runner
            // commands and unbinding after a disconnect.
            mProxyRunner = null;
        }
    };

    /**
     * Polls mProxyRunner every 10 ms for up to 100 counted sleeps, about one second, and reports
     * whether it became non-null; an interrupted sleep is logged but not counted, so interrupts
     * lengthen the wait.
     */
    public boolean wait4service()
    {
        int timeout = 0;
        while (mProxyRunner == null && timeout <100)
        {
            try
            {
                Log.d(TAG, "waiting");
                Thread.sleep(10);
                timeout++;
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, "wait4service()", e);
            }
        }
        return mProxyRunner != null;
    }

    /**
     * Does all setup after the bind; when serviceStatus is false the plugin stops itself and
     * nothing is watched.
     */
    private void anrLogic(boolean serviceStatus)
    {

        if (!serviceStatus) // Check to make sure that the proxy is connected to the App
        {
            Log.e(TAG, "Proxy Service Not Connected..Exiting Plugin");
            stopSelf();
        }
        else {
            Process proc = null;
            String stringOutput = null;
            try {

                // retrieve the value for dalvik.vm.stack-trace-file device property
                proc = Runtime.getRuntime().exec("getprop dalvik.vm.stack-trace-file");
                // Waiting for the process to exit first makes the property output complete before
                // it is read; any failure here is swallowed and leaves stringOutput null.
                proc.waitFor();
                BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                stringOutput = reader.readLine();
                reader.close();
            } catch (Exception exception) {

            }

            // The process is destroyed whether or not reading succeeded.
            if (proc != null) {
                proc.destroy();
            }

            // Without a property value there is no directory to watch, so the method ends without
            // an observer and the plugin stays running but idle.
            if (stringOutput != null)
            {
                Log.d(TAG, "ANR filename: " + stringOutput);
                final File anrFile = new File(stringOutput);
                Log.d(TAG, "ANR path: " + anrFile.getParent());
                Log.d(TAG, "ANR path file: " + anrFile.getParentFile());
                Log.d(TAG, "ANR path file exist: before " + anrFile.getParentFile().exists());
                Log.d(TAG, "mProxyRunner is " + mProxyRunner);

                // Creates the trace directory through the privileged runner and then opens its
                // permissions, retrying up to five times while it still does not exist; a
                // RemoteException is printed and still counts as an attempt.
                if (mProxyRunner != null && (!anrFile.getParentFile().exists())) {
                    int retry = 0;
                    while((!anrFile.getParentFile().exists()) && (retry<5)) {
                        try {
                            Log.d(TAG,"issuing the command mkdir "+ anrFile.getParentFile() +" Retry : "+retry);
                            int processID = mProxyRunner.execute("mkdir " + anrFile.getParentFile());
                            mProxyRunner.exit(processID, 1000);
                            processID = mProxyRunner.execute("chmod -R o=rX " + anrFile.getParentFile());
                            mProxyRunner.exit(processID, 1000);
                        } catch (RemoteException caught) {
                            caught.printStackTrace();
                        }
                        retry++;
                    }
                }
                Log.d(TAG, "ANR path file exist: after " + anrFile.getParentFile().exists());
                Log.d(TAG,"anrFile.getParentFile().canRead: "+ anrFile.getParentFile().canRead() +"anrFile.getParentFile().canWrite:" + anrFile.getParentFile().canWrite()+ "anrFile.getParentFile().canExecute()" + anrFile.getParentFile().canExecute());

                // An existing directory may still be inaccessible to this app, so chmod is retried
                // up to five times until both canRead and canWrite hold or the runner goes away.
                if (!anrFile.getParentFile().canRead() || !anrFile.getParentFile().canWrite()) {
                    // Make sure the folder is readable
                    int retry = 0;
                    while (mProxyRunner != null && (!anrFile.getParentFile().canRead() || !anrFile.getParentFile().canWrite()) && (retry < 5)) {
                        try {
                            Log.d(TAG,"issuing the command change permission "+ anrFile.getParentFile() +"Retry : "+retry);
                            int processID = mProxyRunner.execute("chmod -R o=rX " + anrFile.getParentFile());
                            mProxyRunner.exit(processID, 1000);
                        } catch (RemoteException caught) {
                            caught.printStackTrace();
                        }
                        retry++;
                    }
                }
                Log.d(TAG,"Final : anrFile.getParentFile().canRead: "+ anrFile.getParentFile().canRead() +"anrFile.getParentFile().canWrite:" + anrFile.getParentFile().canWrite()+ "anrFile.getParentFile().canExecute()" + anrFile.getParentFile().canExecute());

                // An existing trace file over the limit is deleted before watching starts; with
                // the default 5120 KB, a 6,000,000-byte file exceeds 5,242,880 bytes and is
                // removed.
                if(anrFile.length() > getConfig().getInt(ANR_LOG_SIZE, ANR_DEFAULT_LOG_SIZE) * 1024) {
                    anrFile.delete();
                }
                // Only an existing directory can be watched; if creation failed, no observer is
                // set up.
                if (anrFile.getParentFile().exists()) {
                    // Watches the whole directory rather than only the named file, so any file
                    // there that finishes writing or is moved in triggers a copy; path in onEvent
                    // is the name relative to this directory.
                    mFileObserver = new FileObserver(anrFile.getParent(), FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
                        // Names collected since the last copy pass; onEvent adds to it, and the
                        // timer task takes and clears it at the start of each pass.
                        private ArrayList<String> fileNames = new ArrayList<String>();
                        // Holds the pending debounced pass and is null when none is scheduled.
                        private Timer timer = null;

                        @Override
                        public void onEvent(int event, String path) {
                            Log.d(TAG, "Received file observer event: " + String.format("%08X", event) + " path: " + path);
                            if ((event & FileObserver.CLOSE_WRITE) > 0 || (event & FileObserver.MOVED_TO) > 0) {
                                Log.d(TAG, "Detected ANR activity: " + path);
                                final Timer pass;
                                // The list and timer are shared with the timer thread's pass.
                                synchronized (fileNames) {
                                    // Cancelling the previous timer restarts the debounce, so events
                                    // at 0 ms and 2000 ms lead to one pass at 5000 ms instead of two.
                                    if (timer != null) {
                                        timer.cancel();
                                        timer = null;
                                    }
                                    // A file written several times in one burst is copied once,
                                    // because the list holds each name only once.
                                    if (!fileNames.contains(path)) {
                                        Log.d(TAG, "Adding path to list");
                                        fileNames.add(path);
                                    }
                                    // A fresh Timer is created each time because a cancelled
                                    // java.util.Timer cannot schedule further tasks.
                                    pass = timer = new Timer();
                                }
                                pass.schedule( // Delay task to avoid spammy logging
                                        new TimerTask() {
                                            @Override
                                            public void run() {
                                                Log.d(TAG, "Running ANR task");
                                                // Names that arrive during the copy wait for the next pass.
                                                ArrayList<String> names;
                                                synchronized (fileNames) {
                                                    names = new ArrayList<String>(fileNames);
                                                    fileNames.clear();
                                                    if (timer == pass) {
                                                        timer = null;
                                                    }
                                                }
                                                pass.cancel();
                                                for (String name : names) {
                                                    InputStream inStream = null;
                                                    OutputStream outStream = null;

                                                    // The source path is rebuilt from the watched
                                                    // directory plus the event name, with a separator
                                                    // added when the parent lacks a trailing slash.
                                                    String inputFile = anrFile.getParent();
                                                    if (!inputFile.endsWith("/")) {
                                                        inputFile = inputFile.concat("/");
                                                    }
                                                    inputFile = inputFile.concat(name);
                                                    // Files over the size limit are skipped and only
                                                    // logged, using the same KB-to-bytes conversion as
                                                    // the startup check.
                                                    if((new File(inputFile)).length() <= getConfig().getInt(ANR_LOG_SIZE, ANR_DEFAULT_LOG_SIZE) * 1024) {
                                                        try {
                                                            // Copy the file into the log directory
                                                            inStream = new FileInputStream(inputFile);
                                                            // Read on every pass, so a changed log-path setting
                                                            // applies to the next copy; a null value falls back
                                                            // to the default directory.
                                                            String outputFile = getConfig().getString(ANR_LOG_DIR);
                                                            if (outputFile == null)
                                                                outputFile = ANR_DEFAULT_LOG_DIR;
                                                            if (!outputFile.endsWith("/")) {
                                                                outputFile = outputFile.concat("/");
                                                            }
                                                            outputFile = outputFile.concat(name);
                                                            Log.d(TAG, "outputFile: " + outputFile);
                                                            File anrOut = new File(outputFile);
                                                            // Creates the destination directory on demand; an
                                                            // existing file of the same name there is
                                                            // overwritten by the FileOutputStream.
                                                            anrOut.getParentFile().mkdirs();
                                                            outStream = new FileOutputStream(outputFile);
                                                            byte[] buffer = new byte[1024];
                                                            int length = 0;
                                                            // Copies in 1 KB chunks until read returns -1 at end
                                                            // of stream, and the message is published only after
                                                            // the whole copy finishes without an exception.
                                                            while ((length = inStream.read(buffer)) > 0) {
                                                                outStream.write(buffer, 0, length);
                                                            }
                                                            publishLogMessage("ANR detected: " + outputFile);
                                                        } catch (Exception e) {
                                                            // A failure on one file is logged, and the loop goes
                                                            // on with the next name.
                                                            Log.e(TAG, "Exception copying ANR file:" + e.getMessage());

                                                        } finally {
                                                            if (inStream != null) {
                                                                try {
                                                                    inStream.close();
                                                                } catch (IOException e) { /* Don't care */}
                                                            }
                                                            if (outStream != null) {
                                                                try {
                                                                    outStream.close();
                                                                } catch (IOException e) { /* Don't care */}
                                                            }
                                                        }
                                                    }
                                                    else {
                                                        Log.d(TAG, "ANR filesize greater than limit");
                                                    }

                                                }
                                            }
                                        },
                                        ANR_DEBOUNCE_DELAY);
                            }
                        }
                    };
                    // Events are delivered only after this call, and pluginStop later calls
                    // stopWatching.
                    mFileObserver.startWatching();

                }
            }
        }
    }

    /**
     * Binds only when not already connected and stops the plugin if the bind request fails; the
     * rest of setup happens later in onServiceConnected.
     */
    @Override
    public void pluginStart(Bundle arguments)
    {
        publishLogMessage("ANR plugin starting");
        Log.d(TAG, "fetching the ProxyRunner !");
        if (mProxyRunner == null) {
            if (!bindServices()) {
                Log.e(TAG, "Could not bind to the Privileged service!");
                stopSelf();
            }
        }
    }

    @Override
    public void pluginStop()
    {
        // mFileObserver is null when anrLogic never reached the observer step.
        if (mFileObserver != null)
        {
            mFileObserver.stopWatching();
        }
        Log.d(TAG, "unbinding from the proxy runner");
        // Unbinds only while connected, so after a disconnect has cleared mProxyRunner no unbind
        // is attempted. Clearing it makes the next start bind again.
        if (mProxyRunner != null) {
            unbindService(mProxyRunnerConnection);
            mProxyRunner = null;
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
     * Binds by the runner interface's class name used as the intent action, with BIND_AUTO_CREATE,
     * and returns bindService's result, which pluginStart uses to decide whether to stop.
     */
    private boolean bindServices() {

        // bind to OSX proxy
        boolean bResult = true;
        try {
            bResult =
                    bindService(new Intent(IPrivilegedCommandRunner.class.getName()),
                            mProxyRunnerConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            e.printStackTrace();
            bResult = false;
        }

        return bResult;



    }

}
