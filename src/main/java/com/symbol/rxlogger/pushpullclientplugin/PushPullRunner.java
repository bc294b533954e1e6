package com.symbol.rxlogger.pushpullclientplugin;

import android.os.Handler;
import android.util.Log;

/**
 * Reposts itself on its handler and runs each round of work on a separate worker thread.
 */
public abstract class PushPullRunner implements Runnable {
	static final String TAG = "PushPullRunner";
	
	protected Handler mHandler = null;
	protected Thread mCurrentWorker = null;
	protected boolean mStopped = true;
	protected PushPullClientConfig mPushPullConfig = null;
	
	public PushPullRunner(Handler handler) {
		mHandler = handler;
	}
	
	public abstract long getWakeupInterval();
	public abstract boolean doWork();

	// stops the current worker; always returns false
	public final boolean stopRunner(boolean bStopCurrent) {
		stopWork();
		return(false);
	}

	// true if we are able to continue
	final boolean continueWorking() {
		boolean work=mCurrentWorker != null;
		
		if (work && !mCurrentWorker.isInterrupted() ) {
			
		}
		return(true);
	}
	
	@Override
	public void run() {
		if (mHandler != null) {
			// re-enqueue us for another check
			mHandler.postDelayed(this, getWakeupInterval());
		}
		
		startWork();
	}
		
	// interrupts the current worker and waits up to a second for it to finish
	protected final synchronized void stopWork() {
		if (mCurrentWorker != null) {
			Log.i(TAG,"Stopping worker thread ...");
			mCurrentWorker.interrupt();
			try {
				long startTimeMs=System.currentTimeMillis();
				// Waits at most one second. A worker that is still running is then dropped from
				// mCurrentWorker anyway.
				mCurrentWorker.join(1000);
				Log.i(TAG,""+(System.currentTimeMillis()-startTimeMs)+"ms to join");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.i(TAG,"stopped: curr state: "+mCurrentWorker.getState().toString());
		}
		mCurrentWorker = null;
	}
	
	public final synchronized void startWork() {
		Log.i(TAG,"startWork");
		// make sure nothing else is running first
		stopWork();

		// Runs after stopWork under the same lock, so a runner tracks at most one worker.
		mCurrentWorker = new Thread(new PushPullWorker(this));
		mCurrentWorker.start();
	}
	
}
