/*
 * Copies the RxLogger directory under the path from Utility.getStoragePath() into a
 * caller-supplied directory and reports the outcome by broadcasting LOG_RESPONSE_INTENT.
 * onStartCommand replies at once with a failure when a copy is already running or no path was
 * given. Otherwise it sets mInProgress and starts a worker thread that copies the tree
 * recursively, broadcasts the result, stops this service and clears the flag. mInProgress is the
 * state shared between the start path and the worker, and it makes a request during a copy return
 * Busy.
 */
package com.symbol.rxlogger.logextractor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.symbol.rxlogger.main.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class LogRequestService extends Service {
    
    public static final String TAG = "LogRequestService";
    /* Constants */
     public static final String KEY_EXTRA_INTENT_LOGSPATH = "LogsPath";
    public static final String KEY_EXTRA_INTENT_RESULT = "Result";
    public static final String KEY_EXTRA_INTENT_RESULTDESCRIPTION = "ResultDescription";
    
   public static final String RESULT_SUCCESS = "Success";
    public static final String RESULT_FAILURE = "Failure";
    public static final String RESULT_DESCRIPTION_BUSY = "Busy";
    public static final String RESULT_DESCRIPTION_INVALID_PATH = "Invalid path";
    
    public static final String LOG_RESPONSE_INTENT = "elemez.intent.action.LOGS_RESPONSE";
    
    /**
     * Set on the calling thread before the worker starts and cleared by the worker as its last
     * step, after the reply and the stop request.
     */
    private boolean mInProgress = false;
    private boolean isDebuggable = false;
    
    public LogRequestService() {
    }

   
    
    /**
     * Binding is not supported; callers start the service instead, as LogRequestReceiver does.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "LogRequestService IBinder");
        throw new UnsupportedOperationException("Not yet implemented");
    }
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand method");
        String res = null;
        String resDescription = null;
        // Every path returns START_NOT_STICKY, so the system does not restart the service on its
        // own after killing it.
        int ret = START_NOT_STICKY;
        String logsPath = intent.getStringExtra(KEY_EXTRA_INTENT_LOGSPATH);
        // The Busy reply echoes the requested path so the caller can match it to its request; no
        // second copy starts.
        if(mInProgress) {
            res = RESULT_FAILURE;
            resDescription = RESULT_DESCRIPTION_BUSY;
            Log.d(TAG, "Result " + res + ", description " + resDescription);
            Intent i = new Intent();
            i.setAction(LOG_RESPONSE_INTENT);
            i.putExtra(KEY_EXTRA_INTENT_RESULT, res);
            i.putExtra(KEY_EXTRA_INTENT_RESULTDESCRIPTION, resDescription);
            i.putExtra(KEY_EXTRA_INTENT_LOGSPATH, logsPath);
            sendBroadcast(i);
        } else {
            if(logsPath == null) {
                res = RESULT_FAILURE;
                resDescription = RESULT_DESCRIPTION_INVALID_PATH;
                Log.d(TAG, "Result " + res + ", description " + resDescription);
                Intent i = new Intent();
                i.setAction(LOG_RESPONSE_INTENT);
                i.putExtra(KEY_EXTRA_INTENT_RESULT, res);
                i.putExtra(KEY_EXTRA_INTENT_RESULTDESCRIPTION, resDescription);
                i.putExtra(KEY_EXTRA_INTENT_LOGSPATH, logsPath);
                sendBroadcast(i);
            } else {
                // The flag is set before the thread starts, so any later request is answered Busy
                // until the worker clears it.
                mInProgress = true;
                Log.d(TAG, "running service");
                new Thread(){
                    static final int BUFFER_SIZE = 2048;
                    String logPath;
                    String res;
                    String resDescription;
                    public ArrayList<String> fileList = null;
                    byte[] data = new byte[BUFFER_SIZE];
                    boolean copyFailed = false;
                    public void run(){
                        logPath = logsPath;
                        Log.d(TAG, "log path is "+logPath);
                        // Keeps the relative layout: a source file RxLogger/a/b.log ends up at
                        // logsPath/RxLogger/a/b.log.
                        copyLogDirectory(new File(Utility.getStoragePath().getPath() + File.separator + "RxLogger"), new File(logsPath + File.separator + "RxLogger"));
                        // Only exceptions while copying a file set copyFailed; a directory that
                        // cannot be created is just printed, and its files then fail to open and
                        // set the flag. On success the description is the same string as the
                        // result.
                        res = copyFailed ? RESULT_FAILURE : RESULT_SUCCESS;
                        resDescription = res;
                        Intent i = new Intent();
                        i.setAction(LOG_RESPONSE_INTENT);
                        i.putExtra(KEY_EXTRA_INTENT_RESULT, res);
                        i.putExtra(KEY_EXTRA_INTENT_RESULTDESCRIPTION, resDescription);
                        i.putExtra(KEY_EXTRA_INTENT_LOGSPATH, logPath);
                        sendBroadcast(i);
                        localLog("sent broadcast");
                        localLog("opening the service intent");
                        // With START_NOT_STICKY and no binding, stopping here ends the service
                        // once the reply has gone out.
                        Intent serviceIntent = new Intent(getApplicationContext(), LogRequestService.class);
                        stopService(serviceIntent);
                        localLog("opened the service");
                        mInProgress = false;
                    }
                    
                    // Mirrors a directory by creating the destination and recursing into each
                    // child name; any other entry is copied byte for byte, overwriting an existing
                    // destination file. Failures are caught per entry, so one bad file does not
                    // stop the rest of the tree.
                    void copyLogDirectory(File sourceDir, File destinationDir) {
                        if (sourceDir.isDirectory()) {
                            localLog("source is " + sourceDir + ", target is -" + destinationDir);
                            // A creation failure is only printed; the loop still runs and each
                            // child copy then fails on its own.
                            if (!destinationDir.exists() && !destinationDir.mkdirs()) {
                                try {
                                    throw new IOException("Cannot create dir " + destinationDir.getAbsolutePath());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            String[] children = sourceDir.list();
                            for (int i = 0; i < children.length; i++) {
                                copyLogDirectory(new File(sourceDir, children[i]),
                                        new File(destinationDir, children[i]));
                            }
                        } else {
                            // This is a file
                            // Check to ensure path exists
                            InputStream in;
                            try {

                                localLog("inside file check, source is " + sourceDir + ", target is -" + destinationDir);
                                File dir = destinationDir.getParentFile();
                                if (dir != null && !dir.exists() && !dir.mkdirs()) {

                                    try {
                                        throw new IOException("Cannot create dir " + dir.getAbsolutePath());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                in = new FileInputStream(sourceDir);
                                OutputStream out = new FileOutputStream(destinationDir);
                                byte[] buf = new byte[1024];
                                int len;
                                // read returns -1 at end of file, ending the loop; each chunk of
                                // up to 1024 bytes is written with its real length len.
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }
                                in.close();
                                out.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                copyFailed = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                                copyFailed = true;
                            }

                        }
                    }
                }.start();
            }
        }
        Log.d(TAG, "exiting the onStartCommand");
        return ret;
    }
    

    
    private void localLog(String message) {
        if(isDebuggable) {
            Log.d(TAG, message);
        }
    }
    
}
