/*
 * Receives the log-request broadcast and hands the requested destination path to
 * LogRequestService, so the copy runs in the service and not inside onReceive.
 */
package com.symbol.rxlogger.logextractor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LogRequestReceiver extends BroadcastReceiver {
    public static final String TAG = "LogRequestReceiver";
   
    public static final String KEY_LOG_PATH = "LogsPath";
    public static final String LOG_REQUEST_INTENT = "elemez.intent.action.LOGS_REQUEST";
    private boolean isDebuggable = false;
    public LogRequestReceiver() {
    }
    
    /*
     * (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        localLog("action is " + intent.getAction());
        localLog("context is " + context.toString());
        // Other actions are ignored. The path extra is passed on under the key the service reads
        // and may be null, which the service answers with an invalid-path failure.
        if (intent.getAction().equals(LOG_REQUEST_INTENT)) {
            Log.d(TAG, "onReceive method");
            String logPath = intent.getStringExtra(KEY_LOG_PATH);
            Log.d(TAG, "retrieved log path is " + logPath);
            Intent serviceIntent = new Intent(context, LogRequestService.class);
            serviceIntent.putExtra(KEY_LOG_PATH, logPath);
            context.startService(serviceIntent);
        }
    }
    

    /**
     * Writes to logcat only when isDebuggable is true; it starts false here.
     */
    private void localLog(String message) {
        if(isDebuggable) {
            Log.d(TAG, message);
        }
    }
}
