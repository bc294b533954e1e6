/*
 * Starts RxLoggerService with a device_reboot extra when the run-on-boot preference is set. The
 * intent's action is not checked, and the preference defaults to off.
 */
package com.symbol.rxlogger.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class RxLoggerBootReceiver extends BroadcastReceiver {
	
	public static final String TAG = "RxLoggerBootReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean bStartService = false;
		SharedPreferences settings = context.getSharedPreferences(RxLoggerPrivateInterface.RXLOGGER_SHARED_PREFS, Context.MODE_PRIVATE);
		// RxLoggerControlReceiver writes this flag on its enable and disable actions.
		bStartService = settings.getBoolean(RxLoggerPrivateInterface.RXLOGGER_RUN_ON_BOOT, false);
		
		if(bStartService)
		{
			Log.d(TAG, "Got boot completed event, starting...");
			Intent rxloggerService = new Intent(context, RxLoggerService.class);
			rxloggerService.putExtra("device_reboot", true);
			context.startService(rxloggerService);
		}
		else
		{
			Log.d(TAG, "RxLogger disabled");
		}
	}
}
