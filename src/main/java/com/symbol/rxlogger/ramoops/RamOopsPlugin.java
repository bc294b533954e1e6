/*
 * Plugin service that registers RamOops settings, connects to a daemon's filesystem socket in the
 * app's data directory, and hands its streams to a RamOopsTask thread that saves the data as
 * rotating files. pluginInit registers defaults and resolves the data directory, pluginStart
 * connects and starts the task, and pluginStop interrupts the task and closes the socket.
 */
package com.symbol.rxlogger.ramoops;

import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.util.Log;

import com.symbol.rxlogger.main.Utility;
import com.symbol.rxlogger.plugininterface.RxLoggerPluginService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RamOopsPlugin extends RxLoggerPluginService
{
private static final String TAG = "RamOopsPlugin";

public static final String FILE_COUNT = "Log file count";

public static final int DEFAULT_FILE_COUNT = 2;

public static final String LOG_BASE_FILENAME = "Base filename";
private static final String socketName="RamOopsSocket";

public static final String DEFAULT_BASE_FILENAME = "RamOops";
private RamOopsTask task;

public static final String STORAGE_DIR_KEY = "RamOops Directory";
public static final String DEFAULT_STORAGE_DIR =  Utility.getStoragePath().getPath() + "/RxLogger/ramoops/";
private LocalSocket ls=null;
private String dir=null;
private boolean daemonActive=false;
InputStream socketReader=null;
OutputStream socketWriter=null;

@Override
public String getPluginName()
{
    return "RamOopsPlugin";
}

@Override
public void pluginDeinit()
{
    Log.d(TAG,"RamOopsPlugin: Deinit");
}

@Override
public void pluginInit()
{
    Log.d(TAG,"RamOopsPlugin: Init");
    addConfigBoolean("Enable Plugin", true);
    addConfigString(STORAGE_DIR_KEY, DEFAULT_STORAGE_DIR);
    addConfigString(LOG_BASE_FILENAME,DEFAULT_BASE_FILENAME);
    addConfigInt(FILE_COUNT, DEFAULT_FILE_COUNT);
    try {
        // If the package lookup fails, dir stays null and pluginStart looks for the socket at a
        // path beginning with "null/".
        dir = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;
        Log.d(TAG, "App path is: " + dir);
    } catch (PackageManager.NameNotFoundException e) {
        Log.e(TAG, "Error getting app path", e);
    }


}

@Override
public void pluginStart(Bundle config)
{
    Log.d(TAG,"RamOopsPlugin: Start");

    String ramOops_path = config.getString(STORAGE_DIR_KEY);

    // Creates the storage directory up front; the task creates it again if it is missing at write
    // time.
    new File(ramOops_path).mkdirs();

    // Without the socket file nothing connects and no task starts, so pluginStop then only logs
    // that the task is null.
    if(new File(dir +"/"+socketName).exists()) {
        Log.d(TAG, "My Method: " + dir);
        ls = new LocalSocket();
        try {
            ls.connect(new LocalSocketAddress(dir + "/" + socketName, LocalSocketAddress.Namespace.FILESYSTEM));
            socketReader=ls.getInputStream();
            // Reads that block longer than 3 seconds fail with an IOException; RamOopsTask relies
            // on this to end one dump and close its file when the daemon stops sending.
            ls.setSoTimeout(3000);
            socketWriter=ls.getOutputStream();
            daemonActive=true;

            // The task joins this directory to file names by plain concatenation, so the
            // configured directory must end with a slash, as the default does.
            task = new RamOopsTask(socketReader, socketWriter,ramOops_path, config.getString(LOG_BASE_FILENAME),config.getInt(FILE_COUNT));
            task.start();
        } catch (IOException e) {
            Log.e(TAG,"Exception connecting to RamOopsSocket", e);
        }
    }
}

@Override
public void pluginStop()
{
    Log.d(TAG,"RamOopsPlugin: Stop");
    // Interrupting cuts the task's sleep short or stops its loop at the next check.
    if(task != null) {
        task.interrupt();
    }
    else{
        Log.d(TAG,"RamOopsTask unexpectedly null");
    }
    if(ls != null && ls.isConnected()) {
        try {
            ls.close();
            daemonActive=false;
        } catch (IOException e) {
            Log.e(TAG,"Exception closing RamOopsSocket", e);
        }
    }


}


}
