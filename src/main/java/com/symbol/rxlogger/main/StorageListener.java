/*
 * Broadcast receiver that, only on API levels above JELLY_BEAN_MR2 (18) and only for
 * ACTION_MEDIA_UNMOUNTED, starts RxLoggerService again when the run-on-boot flag in the app's
 * private shared preferences is true. Any other action, an older platform, or a null context or
 * intent is ignored.
 */
package com.symbol.rxlogger.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class StorageListener extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		int currentapiVersion = Build.VERSION.SDK_INT;

		/* only handled on API levels above 18 */
    	if (currentapiVersion > Build.VERSION_CODES.JELLY_BEAN_MR2) {    		
    		if (context != null && intent != null) {
    			Log.i("RxLoggerRestart", "StorageListener:OnReceive:" + intent.getAction() + " api:" + currentapiVersion);
	    		String action = intent.getAction();    	
	    	    /* on external storage unmounted, restart the service
	    	     * if it is set to run on boot
	    	     */
	    		if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
	    			if (shouldRestartService(context)) {
	    				// If the service is already running, startService only delivers another
	    				// start request and does not create a second instance.
	    				context.startService(new Intent(context, RxLoggerService.class));  
	    			}
	    		}
    		}
    	}
		

		
		
	}

    boolean shouldRestartService(final Context context) {
       boolean restart = false;

        try  {
           SharedPreferences prefs = context.getSharedPreferences(RxLoggerPrivateInterface.RXLOGGER_SHARED_PREFS, Context.MODE_PRIVATE);
           restart = prefs.getBoolean(RxLoggerPrivateInterface.RXLOGGER_RUN_ON_BOOT, false);

        } catch (Exception e) {}

        return restart;
    }
	
	
}
