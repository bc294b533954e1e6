/*
 * Runs the push/pull client as an RxLogger plugin service. pluginInit registers an enable flag
 * plus every default from the config bundle. pluginStart builds a single background thread with
 * its own looper. That thread starts file observers on the push directory and schedules push and
 * pull runners on Handlers bound to that looper. pluginStop tears it down so a later start can
 * build a fresh one.
 */
package com.symbol.rxlogger.pushpullclientplugin;

import android.content.Context;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.symbol.rxlogger.plugininterface.RxLoggerPluginInterface;
import com.symbol.rxlogger.plugininterface.RxLoggerPluginService;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class PushPullClientPlugin extends RxLoggerPluginService {
	public static final String PLUGIN_NAME = "PushPullClient"; 
	private static final String TAG="PushPullClientPlugin";
	private PushPullThread ppThread=null;
	
	@Override
	public void pluginDeinit() { }
	
	@Override
	public void pluginInit() {
		addConfigBoolean("Enable Plugin", false);

		Bundle defaultConfig=PushPullClientConfig.GetDefaultBundle();
		
		ArrayList<String> keylist=defaultConfig.getStringArrayList(RxLoggerPluginInterface.CONFIG_KEY_SET);
		
		for(int i=0;i< keylist.size();++i) {
			String key = keylist.get(i);
			Object bundleObject = defaultConfig.get(key);
			if (bundleObject != null) {
				// The check is an exact class match, so defaults of any other type, such as Long,
				// are skipped without notice.
				if (bundleObject.getClass() == String.class) {
					addConfigString(key,(String)bundleObject);
				}
				else if (bundleObject.getClass() == Integer.class) {
					addConfigInt(key,(Integer)bundleObject);
				}
				else if (bundleObject.getClass() == Boolean.class) {
					addConfigBoolean(key,(Boolean)bundleObject);
				}
			}
		}
	}
	
	@Override
	public void pluginStart(Bundle config) {
		Log.d(TAG,"Msg: Start");		
		// A start while a thread exists is ignored; pluginStop clears the field so the next start
		// creates a new thread.
		if (ppThread==null) {
			PushPullClientConfig ppcc=new PushPullClientConfig(config);
			
			ppThread=new PushPullThread(ppcc, this);
			if (ppThread!=null) {
				publishLogMessage("PushPull starting");
				ppThread.start();
			}
		}
	}

	@Override
	public void pluginStop() {
		Log.d(TAG,"Msg: Stop");
		if (ppThread!=null) {
			ppThread.cancel();
			ppThread=null;
		}
	}
		
	@Override
	public String getPluginName() {
		return PLUGIN_NAME;
	}
	
	private class PushPullThread extends Thread {
		private PushPullClientConfig ppcc=null;
		private PushPullFO ppfo = null;

		private Handler handlerPushOnce=null;
		private Handler handlerPush=null;
	    private Handler handlerPull=null;
	    
		private PushRunner pushRunnerOnce=null;
		private PushRunner pushRunner=null;
		private PullRunner pullRunner=null;
		
		private Context mContext = null;
		
		public PushPullThread(PushPullClientConfig ppccReceived, Context context) {
			ppcc=ppccReceived;
			mContext = context;
		}
		
		@Override
		public void run() {
			// Must come before StartPushPull, because each new Handler() there binds to the
			// calling thread's looper; loop then blocks until one of them quits it.
			Looper.prepare();
			if (ppcc!=null) {
				StartPushPull(ppcc);
			}
			Looper.loop();
			Log.d(TAG, "Handlers quit. Returned from looping!");
		}
		
		public void cancel() {
			// Runs on the caller's thread, not the looper thread; quitting the looper lets run()
			// return and the thread end.
			StopPushPull();
		}
		
	    private void StartPushPull(PushPullClientConfig ppcc){
	
			// All three handlers share this thread's single looper, so their runners never run at
			// the same time on it.
			if(handlerPushOnce == null) 
				handlerPushOnce = new Handler();
	        if(handlerPush == null) 
	        	handlerPush = new Handler();
	        if(handlerPull == null) 
	        	handlerPull = new Handler();
	        
	        if(ppcc.getPush()) {
	        	String pushDirEdit = "";
	        	// Strips one trailing separator, so "/sdcard/logs/" is watched as "/sdcard/logs".
	        	if(ppcc.getPushDir().endsWith(File.separator)) pushDirEdit = ppcc.getPushDir().substring(0, ppcc.getPushDir().length() - 1);
	        	else pushDirEdit =  ppcc.getPushDir();
	
	        	ppfo = new PushPullFO(pushDirEdit, FileObserver.ALL_EVENTS, ppcc);
	    		Log.d(TAG, "Start watching and tracking initial path: " + pushDirEdit);
	    		// The first observer's constructor has already registered observers for existing
	    		// subdirectories; adding the root and then starting all begins watching the whole
	    		// tree at once.
	    		PushPullFO.addPPFO(ppfo);
	    		PushPullFO.startAllPPFO();
	    		
	        	pushRunnerOnce = new PushRunner(handlerPushOnce, ppcc, true);
	            pushRunner = new PushRunner(handlerPush, ppcc, false);
	
	            // A positive interval gives periodic pushes, first after one interval; zero aims
	            // the first push at the daily wake time; a negative interval schedules no push.
	            // Push-on-start adds an immediate one-shot run.
	            if(ppcc.getPushInterval() > 0) {
					if(ppcc.getPushOnStart()) {
						handlerPushOnce.post(pushRunnerOnce);
						handlerPush.postDelayed(pushRunner, ppcc.getPushInterval());
		        	}
		        	else {
			        	handlerPush.postDelayed(pushRunner, ppcc.getPushInterval());
		        	}
	            }
	            else if(ppcc.getPushInterval() == 0) {
					// For a wake time not 8 characters long this is -1, which Handler treats as no
					// delay.
					long timeUntilWakeup = GetTimeUntilWake(ppcc.getWakeTime());
					if(ppcc.getPushOnStart()) {
						handlerPushOnce.post(pushRunnerOnce);
						handlerPush.postDelayed(pushRunner, timeUntilWakeup);
				    }
				    else {
				    	handlerPush.postDelayed(pushRunner, timeUntilWakeup);
				    }
				}
	        	else {
	        		Log.d(TAG, "Push interval is less than 0!");
	        	}
	        }
	        
	        if(ppcc.getPull()) {
	        	
	        	pullRunner = new PullRunner(handlerPull, ppcc, mContext);

	            // Pull is only periodic; a zero or negative interval schedules no pull.
	            if(ppcc.getPullInterval() > 0){
					handlerPull.postDelayed(pullRunner, ppcc.getPullInterval());
				}
	            else{
	            	Log.d(TAG, "Pull interval is not greater than 0 milliseconds!");
	            }
	        }
	    }
	    
	    private void StopPushPull() {
			// Stop File Watchers
			PushPullFO.stopAllPPFO();

	    	// Stop Handlers 
	    	if(handlerPushOnce != null) {
	    		handlerPushOnce.removeCallbacks(pushRunnerOnce);  
	    		handlerPushOnce.getLooper().quit();
	    		handlerPushOnce = null;
			}
	        
	    	if(handlerPush != null) {
	        	handlerPush.removeCallbacks(pushRunner);  
	        	handlerPush.getLooper().quit();
	        	handlerPush = null;
			}
	    	
	        if(handlerPull != null) {
	    		handlerPull.removeCallbacks(pullRunner);	
	    		handlerPull.getLooper().quit();
	    		handlerPull = null;
			}
	    }
	    
	    /**
	     * Returns milliseconds until the next occurrence of an "HH:MM:SS" time today or, if
	     * already past, tomorrow; the separator characters are not checked and non-digits throw
	     * NumberFormatException.
	     */
	    private long GetTimeUntilWake(String wakeTime) {
	    	long retLong = -1;

	    	if(wakeTime.length() == 8) {
	        	int wakeHour  = Integer.parseInt(wakeTime.substring(0,2));  
	        	int wakeMin   = Integer.parseInt(wakeTime.substring(3,5));  
	        	int wakeSec   = Integer.parseInt(wakeTime.substring(6, wakeTime.length()));
	       
	        	Calendar calNow  = Calendar.getInstance(); 
	        	Calendar calWake = Calendar.getInstance();
	        	calWake.set(Calendar.HOUR_OF_DAY, wakeHour);
	        	calWake.set(Calendar.MINUTE, wakeMin);
	        	calWake.set(Calendar.SECOND, wakeSec);

	        	// Example: at 23:45:00 with a wake time of "23:30:00", today's time has passed, so
	        	// one day is added and the result is 85,500,000 ms.
	        	if (calNow.compareTo(calWake) > 0) {	
	        		calWake.add(Calendar.DATE, 1);
	        	} 
	        	long nowMs = calNow.getTimeInMillis();
	        	long wakeMs = calWake.getTimeInMillis();
	        	
	        	retLong = wakeMs - nowMs;	
	    	}
	    	else {
	    		Log.d(TAG, "Invalid wake up time!");
	    	}

	    	return retLong;
	    }		
	}
}
