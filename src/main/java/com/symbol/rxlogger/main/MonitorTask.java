/*
 * Runs the logging worker: a thread with its own message loop that samples a configurable set of
 * log modules and writes each sample as one CSV row through LogFileHandler. setConfig must be
 * called before start, because run reads mConfig to pick modules, interval, path and file limits.
 * run builds the modules, header and log file, then marks the handler ready under mLockObject.
 * Other threads wait on that lock before posting COLLECT_DATA or PUSH_EVENT messages to
 * getHandler(). requestStop quits the loop, after which run closes the log and deinitialises every
 * module on this same thread.
 */
package com.symbol.rxlogger.main;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.symbol.rxlogger.plugininterface.RxLoggerPluginInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MonitorTask extends Thread {
	public static final String TAG = "MainMonitorTask";
	
	/**
	 * Keys with this prefix name a settings category; getDefaultConfig maps each such key to its
	 * display title, not to a setting value.
	 */
	public static final String KEY_CAT_RXLOGGER_SETTINGS = "-+-+(o)RxLogger";
	public static final String LOG_RXLOGGER_CAT = "RxLogger Settings";
	
	public static final String KEY_CAT_MAIN_SETTINGS = "-+-+(o)Main";
	public static final String KEY_CAT_MAIN_ITEMS_SETTINGS = "-+-+(o)MainItems";
	public static final String LOG_MAIN_CAT = "Main Log Settings";
	public static final String LOG_MAIN_ITEMS_CAT = "Log Items";
	
	//Main Settings
	public static final String KEY_LOG_INTERVAL = "Log interval (msec)";
	public static final String KEY_LOG_PATH = "Log path";
	public static final String KEY_LOG_COUNT = "Log file count";
	public static final String KEY_LOG_MAX_SIZE = "Log max size (KB)";
	public static final String KEY_ENABLE_NOTIFICATIONS = "Enable notifications";
	public static final String KEY_MAIN_LOG_CONFIG = "Main";
	
	/**
	 * Default of 60000 ms, used both as the collection interval and as the GPS update frequency
	 * when the config lacks them.
	 */
	private static final int LOG_INTERVAL = (60*1000); //60 second
	public static final Boolean LOG_ENABLE_NOTIFICATIONS = true;
	public static final String LOG_PATH = Utility.getStoragePath().getPath() + "/RxLogger/";
	/**
	 * Built once at class load, which runs the getprop command in getProductName; every log file
	 * name begins with the log path plus this prefix.
	 */
	public static final String LOG_BASE_FILENAME = "Resource_" + getProductName() + "_" + Build.SERIAL + "_";
	
	//Main Event Types
	public static final String TYPE_HEARTBEAT = "Heartbeat";
	
	//Enable Specific Log
	public static final String KEY_LOG_BLUETOOTH = "Bluetooth";
	public static final String KEY_LOG_GPS = "Gps";
	public static final String KEY_LOG_NETWORK = "Network";
	public static final String KEY_LOG_POWER = "Power";
	public static final String KEY_LOG_SYSTEM_RESOURCES = "System Resources";
	public static final String KEY_LOG_CELLULAR = "Cellular";
	public static final String KEY_LOG_WIFI = "Wifi";
	public static final String KEY_LOG_AMBIENT_LIGHT = "Light";

	public static final Boolean LOG_BLUETOOTH = true;
	public static final Boolean LOG_GPS = false;
	public static final Boolean LOG_NETWORK = true;
	public static final Boolean LOG_POWER = true;
	public static final Boolean LOG_SYSTEM_RESOURCES = true;
	public static final Boolean LOG_CELLULAR = true;
	public static final Boolean LOG_WIFI = true;
	public static final Boolean LOG_AMBIENT_LIGHT = true;
	
	public static final String KEY_GPS_FREQ = "Gps Update Frequency (msec)";
		
	/**
	 * Message codes for MonitorHandler: COLLECT_DATA writes a heartbeat row and reschedules
	 * itself, while PUSH_EVENT writes one row with caller-supplied type and details.
	 */
	public static final int COLLECT_DATA = 0;
	public static final int PUSH_EVENT = 1;    //event posted with EVENT_TYPE and EVENT_DETAILS in the message data
	
	
	/**
	 * Created inside run on this thread, so it is null until run starts; callers should wait on
	 * mLockObject until mHandlerReady is true before using getHandler or requestStop.
	 */
	private MonitorHandler mHandler = null;
	private Boolean mHandlerReady = false;
	private Context mContext = null;
	private Object mLockObject = new Object();
	private Bundle mConfig = null;
	private LogFileHandler mLogHandler;
	
	private ArrayList<LogModule> logModules;
	
	/**
	 * mClosing is set once the loop has exited and mReqClose by requestStop; handleMessage and
	 * collectData check both so that no further rows are written.
	 */
	boolean mClosing = false;
	boolean mReqClose = false;
	
	public MonitorTask(Context context) {
		super();
		mContext = context;
	}
	
	/**
	 * Must be called before start, because run reads mConfig without a null check.
	 */
	public void setConfig(Bundle config){
		mConfig = config;
	}
	
	/**
	 * The list stored under CONFIG_KEY_SET fixes the order in which settings are listed, with each
	 * category key placed before the settings that belong to it. Each key is then given its
	 * default value.
	 */
	public static Bundle getDefaultConfig(){
		Bundle config = new Bundle();
		
		ArrayList<String> keylist = new ArrayList<String>();
		
		keylist.add(KEY_CAT_RXLOGGER_SETTINGS);
		keylist.add(KEY_ENABLE_NOTIFICATIONS);
		
		keylist.add(KEY_CAT_MAIN_SETTINGS);
		keylist.add(KEY_LOG_INTERVAL);
		keylist.add(KEY_LOG_PATH);
		keylist.add(KEY_LOG_COUNT);
		keylist.add(KEY_LOG_MAX_SIZE);
		
		keylist.add(KEY_CAT_MAIN_ITEMS_SETTINGS);
		keylist.add(KEY_LOG_POWER);
		keylist.add(KEY_LOG_SYSTEM_RESOURCES);
		keylist.add(KEY_LOG_WIFI);
		keylist.add(KEY_LOG_CELLULAR);
		keylist.add(KEY_LOG_NETWORK);
		keylist.add(KEY_LOG_BLUETOOTH);
		keylist.add(KEY_LOG_GPS);
		keylist.add(KEY_GPS_FREQ);
		keylist.add(KEY_LOG_AMBIENT_LIGHT);
		
		
		config.putStringArrayList(RxLoggerPluginInterface.CONFIG_KEY_SET, keylist);
		config.putString(KEY_CAT_RXLOGGER_SETTINGS, LOG_RXLOGGER_CAT);
		config.putBoolean(KEY_ENABLE_NOTIFICATIONS, LOG_ENABLE_NOTIFICATIONS);
		
		config.putString(KEY_CAT_MAIN_SETTINGS, LOG_MAIN_CAT);
		config.putInt(KEY_LOG_INTERVAL,LOG_INTERVAL);
		config.putString(KEY_LOG_PATH,LOG_PATH);
		config.putInt(KEY_LOG_COUNT, LogFileHandler.DEFAULT_COUNT);
		config.putInt(KEY_LOG_MAX_SIZE, LogFileHandler.DEFAULT_MAX_SIZE);
		
		config.putString(KEY_CAT_MAIN_ITEMS_SETTINGS, LOG_MAIN_ITEMS_CAT);
		config.putBoolean(KEY_LOG_BLUETOOTH, LOG_BLUETOOTH);
		config.putBoolean(KEY_LOG_GPS, LOG_GPS);
		config.putBoolean(KEY_LOG_NETWORK, LOG_NETWORK);
		config.putBoolean(KEY_LOG_POWER, LOG_POWER);
		config.putBoolean(KEY_LOG_SYSTEM_RESOURCES, LOG_SYSTEM_RESOURCES);
		config.putBoolean(KEY_LOG_CELLULAR, LOG_CELLULAR);
		config.putBoolean(KEY_LOG_WIFI, LOG_WIFI);
		config.putBoolean(KEY_LOG_AMBIENT_LIGHT, LOG_AMBIENT_LIGHT);
		config.putInt(KEY_GPS_FREQ,LOG_INTERVAL);
		
		return config;
	}
	
	@Override
	public void run() {
		Log.d(TAG, "Monitor thread starting");
		// Binds a message queue to this thread, so the MonitorHandler created next delivers its
		// messages here.
		Looper.prepare();
		mHandler = new MonitorHandler(this);
		logModules = new ArrayList<LogModule>();
		// DateTime is always added first and the others follow in this fixed order; because the
		// header and every row iterate the same list, the columns stay aligned.
		logModules.add(new DateTime(mHandler, mContext));
		if (mConfig.getBoolean(KEY_LOG_POWER, false)){	
			logModules.add(new Power(mHandler, mContext));
		}
		if (mConfig.getBoolean(KEY_LOG_SYSTEM_RESOURCES, false)){	
			logModules.add(new SystemResources(mHandler, mContext));
		}
		if (mConfig.getBoolean(KEY_LOG_NETWORK, false)){	
			logModules.add(new Network(mHandler, mContext));
		}
		if (mConfig.getBoolean(KEY_LOG_CELLULAR, false)){	
			logModules.add(new WAN(mHandler, mContext));
		}
		if (mConfig.getBoolean(KEY_LOG_WIFI, false)){	
			logModules.add(new WLAN(mHandler, mContext));
		}
		if (mConfig.getBoolean(KEY_LOG_BLUETOOTH, false)){	
			logModules.add(new Bluetooth(mHandler, mContext));
		}
		if (mConfig.getBoolean(KEY_LOG_AMBIENT_LIGHT, false)){	
			logModules.add(new AmbientLight(mHandler, mContext));
		}
		if (mConfig.getBoolean(KEY_LOG_GPS, false)){	
			GPS gps = new GPS(mHandler, mContext);
			gps.setGpsUpdateFreq(mConfig.getInt(KEY_GPS_FREQ, LOG_INTERVAL));
			logModules.add(gps);
		}
		
		// Every module is initialised before the header is built; Network registers its
		// connectivity receiver at this step.
		for(LogModule lm: logModules){
			lm.Init();
		}
		//build the CSV header from each logmodule
		CSVBuilder header = new CSVBuilder();
		for(LogModule lm: logModules){
			header.append(lm.getHeader());
		}
		//append header for event type and event details
		header.append("Event Type");
		header.append("Event Details");
		mHandler.setInterval(mConfig.getInt(KEY_LOG_INTERVAL, LOG_INTERVAL));
		
		String logPath = mConfig.getString(KEY_LOG_PATH);
		if(logPath == null){
			logPath = LOG_PATH;
		}
		// Adds a missing trailing slash so the base filename is joined as a path component; for
		// example "logs" becomes "logs/".
		if(false == logPath.endsWith("/")){
			logPath = logPath.concat("/");
		}
		String baseFilename = LOG_BASE_FILENAME;
		
		mLogHandler = new LogFileHandler(logPath + baseFilename, 
				header.toString(), null, mConfig.getInt(KEY_LOG_COUNT, LogFileHandler.DEFAULT_COUNT), mConfig.getInt(KEY_LOG_MAX_SIZE, LogFileHandler.DEFAULT_MAX_SIZE));
		
		// Readiness is published under the lock, and notify wakes a thread waiting on
		// getLockObject. Everything above must be finished first, because messages can arrive as
		// soon as the handler is in use.
		synchronized(mLockObject){
			mHandlerReady = true;
			mLockObject.notify();
		}
		
		// Dispatches messages until requestStop quits the loop. Only after that are the log file
		// closed and the modules deinitialised.
		Looper.loop();
		//looper has quit: close the log file and release the modules
		mClosing = true;
		mLogHandler.close();

		for(LogModule lm: logModules){
			lm.DeInit();
		}
		Log.d(TAG, "Monitor thread exiting");
		
	}
	
	/**
	 * Holds the task through a WeakReference so that a queued message does not keep the task
	 * reachable; if the reference has been cleared, the message is dropped.
	 */
	static class MonitorHandler extends Handler {
		private final WeakReference<MonitorTask> mMonitorTask;
		private int logInterval = LOG_INTERVAL;
		public MonitorHandler(MonitorTask monitorTask) {
			super();
			mMonitorTask = new WeakReference<MonitorTask>(monitorTask);
		}
		
		public void setInterval(int interval){
			logInterval = interval;
		}
		@Override
		public void handleMessage(Message msg) {
			MonitorTask task = mMonitorTask.get();
			if(task == null){
				Log.w(TAG,"null reference.");
				return;
			}
			
			if(task.mReqClose || task.mClosing){
				Log.i(TAG,"Closing, skip collection:" + task.mReqClose);
				return;
			}
			
			switch(msg.what){
			case COLLECT_DATA:
				// The follow-up message is queued only if no stop was requested during collection.
				// Each COLLECT_DATA sent from outside starts its own repeating chain; for example,
				// one send at the default interval gives a row every 60000 ms.
				Message collectDataMessage;
				collectDataMessage = Message.obtain();
				collectDataMessage.what = COLLECT_DATA;
				task.collectData(TYPE_HEARTBEAT, "");
				if(!task.mReqClose && !task.mClosing){
					sendMessageDelayed(collectDataMessage, logInterval);
				}
				Log.i(TAG, "Data collected. Next iteration in " + logInterval + "ms");
				break;
			// The event type and details are read from the message's data bundle under the plugin
			// interface keys.
			case PUSH_EVENT:
				task.collectData(msg.getData().getString(RxLoggerPluginInterface.RX_LOGGER_EVENT_TYPE_KEY), msg.getData().getString(RxLoggerPluginInterface.RX_LOGGER_EVENT_DETAILS_KEY));
				break;
			default:
				break;
			
			}
		}
		
	}
	
	public Handler getHandler(){
		return mHandler;
	}
	
	
	
	/**
	 * Requires run to have created the handler. Looper.quit discards pending messages, so queued
	 * heartbeats and events are never written.
	 */
	public void requestStop(){
		mReqClose = true;
		mHandler.getLooper().quit();
	}
	
	public Boolean isHandlerReady(){
		return mHandlerReady;
	}
	
	public Object getLockObject(){
		return mLockObject;
	}
			
	/**
	 * Builds one CSV row: each module's columns in list order, then the type and details columns.
	 * A stop requested mid-row abandons the row, so no partial line is published.
	 */
	public void collectData(String type, String details){
			
		CSVBuilder log = new CSVBuilder();
		for(LogModule lm: logModules){
			if (mReqClose){
				break;
			}
			log.append(lm.collectData());
		}
		
		if(mReqClose){
			return;
		}
		
		log.append(type);
		log.append(details);
		mLogHandler.publish(log.toString());
	
	}		
		

	/**
	 * Returns the first output line of "getprop ro.product.name"; on any exception it logs and
	 * returns the empty string. The process is destroyed in either case.
	 */
	private static String getProductName(){
		String productName = "";
		Process p = null;
		try{	
			p = Runtime.getRuntime().exec("getprop ro.product.name");
			p.waitFor();
	    	BufferedReader bt  = new BufferedReader(new InputStreamReader(p.getInputStream()));
	    	productName= bt.readLine();
		} catch (Exception e){
			e.printStackTrace();
			Log.e(TAG, "Exception on getting product name error:" + e.getMessage());
		}
		if(p != null){
			p.destroy();
		}
		return productName; 
	}

}
