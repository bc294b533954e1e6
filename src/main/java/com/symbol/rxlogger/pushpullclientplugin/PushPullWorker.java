/*
 * Runs one runner's doWork on a separate thread, logging any exception so the thread ends
 * normally.
 */
package com.symbol.rxlogger.pushpullclientplugin;

import android.util.Log;

final class PushPullWorker implements Runnable {
	PushPullRunner mRunner=null;
	
	protected PushPullWorker(PushPullRunner runner) {
		mRunner=runner;
	}

	@Override
	public void run() {
		Log.i(PushPullRunner.TAG,"-worker:run");

		try {
			if(mRunner!=null) {
				// The boolean result is ignored.
				mRunner.doWork();
			}
		} catch(Exception e) {
			Log.e(PushPullRunner.TAG,"Exception in doWork(): ");
			e.printStackTrace();
		}
		Log.i(PushPullRunner.TAG,"-worker:run");
	}
}
