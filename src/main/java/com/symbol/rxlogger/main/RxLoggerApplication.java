/*
 * Keeps the application context in a static field from onCreate on, so getContext returns null if
 * it is called earlier.
 */
package com.symbol.rxlogger.main;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class RxLoggerApplication extends Application {
    public static final String TAG = "RxLoggerApplication";
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
