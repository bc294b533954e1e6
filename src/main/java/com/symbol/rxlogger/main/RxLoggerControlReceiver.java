/*
 * Turns logging on or off in response to two action names each for enable and disable. Enable
 * saves run-on-boot as true and starts RxLoggerService; disable saves false and stops it. Any
 * other action is ignored.
 */
package com.symbol.rxlogger.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class RxLoggerControlReceiver extends BroadcastReceiver {
    public static final String TAG = "RxLoggerControlReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("com.motorolasolutions.rxlogger.intent.action.ENABLE") ||
                intent.getAction().equals("com.symbol.rxlogger.intent.action.ENABLE")) {
            Log.d(TAG, "Got RxLogger enable event, starting...");
            SharedPreferences prefs = context.getSharedPreferences(RxLoggerPrivateInterface.RXLOGGER_SHARED_PREFS,
                    Context.MODE_PRIVATE);
            // apply writes the preference asynchronously, so the service may start before the flag
            // reaches disk. The boot receiver reads this same flag.
            prefs.edit().putBoolean(RxLoggerPrivateInterface.RXLOGGER_RUN_ON_BOOT, true).apply();

            Intent rxloggerService = new Intent(context, RxLoggerService.class);
            context.startService(rxloggerService);
        } else if(intent.getAction().equals("com.motorolasolutions.rxlogger.intent.action.DISABLE") ||
                intent.getAction().equals("com.symbol.rxlogger.intent.action.DISABLE")) {
            Log.d(TAG, "Got RxLogger disable event");
            SharedPreferences prefs = context.getSharedPreferences(RxLoggerPrivateInterface.RXLOGGER_SHARED_PREFS,
                    Context.MODE_PRIVATE);
            prefs.edit().putBoolean(RxLoggerPrivateInterface.RXLOGGER_RUN_ON_BOOT, false).apply();

            Intent rxloggerService = new Intent(context, RxLoggerService.class);
            // Stopping a service that is not running has no effect, so a repeated disable only
            // rewrites the preference.
            context.stopService(rxloggerService);
        }
    }
}
