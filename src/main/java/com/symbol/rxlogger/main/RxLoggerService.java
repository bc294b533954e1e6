/*
 * Runs the logger as an Android service. It finds plugin services through the package manager,
 * binds them, and waits for each to report init; plugins still silent after five seconds are
 * dropped. It then builds one config Bundle from the "Main" defaults of MonitorTask and each
 * plugin's own config, and reads the XML file into it. Starting creates the MonitorTask thread for
 * "Main" and sends start messages to enabled plugins; stopping reverses this. A folder watcher
 * reloads the file on writes, and resynchConfig restarts only what changed. The flags
 * initComplete, startPending and restartPending defer starts until plugins are ready and external
 * storage is mounted.
 */
package com.symbol.rxlogger.main;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.symbol.rxlogger.plugininterface.RxLoggerPluginInterface;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class RxLoggerService extends Service {
	// Internal constants
	public static final String CONFIG_FILENAME = "config.xml";
	/**
	 * Computed once when the class loads; handleMessage switches back to this path after a stop
	 * command if a custom path was in use.
	 */
	public static final String CONFIG_PATH = Utility.getStoragePath().getPath() + "/RxLogger/config/" + CONFIG_FILENAME;
	/**
	 * Milliseconds onCreate waits for plugins to report init before it unbinds and removes those
	 * that have not.
	 */
	private static final int PLUGIN_INIT_TIMEOUT = 5000;
	/**
	 * Milliseconds the calling thread sleeps between the forced stop and start when a resync
	 * fails.
	 */
	private static final int RESTART_DELAY = 2000;
	/**
	 * Id passed to startForeground for the ongoing notification.
	 */
	private static final int ONGOING_NOTIFICATION = 1;
	/**
	 * Intent extra naming an alternate config file; a start intent without it resets mConfigPath
	 * to CONFIG_PATH.
	 */
	public static final String KEY_CONFIG_FILENAME = "cfn";
	/**
	 * Boolean start extra; when true, the next main plugin start logs a "Reboot" event instead of
	 * "Startup" with device info.
	 */
	public static final String KEY_RXLOGGER_DEVICE_REBOOT = "device_reboot";
	// Internal grouping identifiers
	public static final String TAG = "RxLoggerService";
	// Incoming handler
	private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
	// Internal state
	private MonitorTask mMonitorThread   = null;
	/**
	 * Set when a start arrives before postInit has run; postInit runs doStart and clears it.
	 */
	private Boolean     startPending     = false;
	/**
	 * Set while external storage is unmounted; the media-mounted broadcast clears it and replays
	 * onStartCommand.
	 */
	private Boolean     restartPending   = false;
	/**
	 * Set only by postInit; until then starts are queued, and once set the init timeout runnable
	 * does nothing.
	 */
	private Boolean     initComplete     = false;
	/**
	 * Captured from the start intent and cleared by startMainPlugin once the startup event has
	 * been built.
	 */
	private boolean isDeviceRebooted = false;
	/**
	 * True after doStart creates the monitor thread, cleared first thing in doStop;
	 * resyncMainPlugin and the set-config command check it.
	 */
	public static boolean isRunning = false;
	// Config
	private Bundle      mConfig;
	/**
	 * Used only as a monitor in synchronized blocks around mConfig; Java monitors are reentrant,
	 * so nested calls such as resynchConfig to resyncMainPlugin to safeParse do not block
	 * themselves.
	 */
	Semaphore					   mConfigLock;
	/**
	 * Parses and exports the file at mConfigPath; initConfig replaces it whenever the path may
	 * have changed.
	 */
	XMLConfig       xmlConfig = null;
	/**
	 * Current config file; a start intent may switch it, and a stop command switches it back.
	 */
	String mConfigPath;
	/**
	 * Created by initConfig, which leaves it stopped; enableConfigWatching starts or stops it.
	 */
	FileObserver mConfigMonitor = null;
	// Plugin Handlers
	private ArrayList<RxLoggerPlugin> mPlugins;
	// Logging Callbacks
	private BroadcastReceiver mUsbReceiver = null;
	/**
	 * Broadcast whose "connected" extra is false when the USB cable has been unplugged.
	 */
	private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";

	// - - - Overrides - - -
	// Main lifecycle entry points
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();

		// Created first, because the init timeout and notifyInitComplete both iterate mPlugins.
		mPlugins = new ArrayList<RxLoggerPlugin>();
		mConfig = new Bundle();

		// Find and create available plugins
		PackageManager packageManager = getPackageManager();
		// GET_RESOLVED_FILTER fills info.filter, whose first category becomes the plugin's name
		// and its key in mConfig.
		List<ResolveInfo> plugins = packageManager.queryIntentServices(new Intent(RxLoggerPluginInterface.RX_LOGGER_PICK_PLUGIN_ACTION), PackageManager.GET_RESOLVED_FILTER);

		Log.d(TAG, "Found "+plugins.size()+" plugin(s)");

		for (int i = 0; i < plugins.size(); i++) {
			ResolveInfo info = plugins.get(i);

			// Services without a filter or without a category are skipped.
			if (info.filter != null && info.filter.categoriesIterator().hasNext()) {
				String categoryTag = info.filter.categoriesIterator().next();

				Log.d(TAG, "Found plugin: " + categoryTag);

				RxLoggerPlugin plugin = new RxLoggerPlugin(this, categoryTag);

				mPlugins.add(plugin);
			}
		}

		// Bind to availble plugins
		for (RxLoggerPlugin plugin: mPlugins) {
			try {
				// A failed bind is only logged and the plugin stays in the list; if it never
				// reports init, the timeout removes it.
				plugin.Bind();
			} catch (Exception ex) {
				Log.e(TAG, "Exception binding to plugin", ex);
			}
		}

		// Handle the plugin init timeout
		Handler handler = new Handler();
		// Runs on this thread's looper after PLUGIN_INIT_TIMEOUT. Stragglers are gathered into a
		// separate list and removed afterwards, because removing from mPlugins during its for-each
		// loop would throw ConcurrentModificationException. With zero plugins the list is empty
		// and postInit still runs here.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!initComplete) {
					Log.d(TAG, "Plugin init timeout");

					// Remove plugins that haven't signaled init complete
					List<RxLoggerPlugin> remove = new ArrayList<RxLoggerPlugin>();

					for (RxLoggerPlugin plugin: mPlugins) {
						if (!plugin.isInitComplete()) {
							Log.d(TAG, "Removing plugin: " + plugin.getPluginName());
							plugin.unBind();
							remove.add(plugin);
						}
					}

					if (!remove.isEmpty()) {
						for (RxLoggerPlugin plugin: remove) {
							mPlugins.remove(plugin);
						}
					}

					postInit();
				}
			}
		}, PLUGIN_INIT_TIMEOUT);

		// Create USB Receiver
		mUsbReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Check for USB DISCONNECT event
				if (intent != null) {
					if (intent.getAction().equals(ACTION_USB_STATE)) {
						Bundle extras = intent.getExtras();

						if (extras != null) {
							// A missing "connected" extra defaults to false, so it is treated as a
							// disconnect and triggers a rescan.
							if (!extras.getBoolean("connected", false)) {
								// USB has just been disconnected, run rescan
								try {
									Log.d(TAG, "USB disconnected");

									((RxLoggerService) context).ReScanLogFiles();
								} catch (Exception ex) {
									Log.d(TAG, "Exception calling rescan", ex);
								}
							}
						}
					}

					// Acts only if an earlier start was deferred for unmounted storage. The replay
					// passes a null intent, so mConfigPath and isDeviceRebooted keep their current
					// values.
					if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
						// Media has been mounted, see if we need to restart
						if (restartPending)
						{
							Log.d(TAG, "SD mounted, restart was pending");
							restartPending = false;

							onStartCommand(null, 0, 0);
						}
					}
				}
			}
		};

		// Register USB Receiver
		registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_STATE));
		// Media broadcasts carry file: data URIs, and a filter without a data scheme would not
		// match them. The same receiver is registered under both filters, and the single
		// unregisterReceiver in onDestroy removes both.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		registerReceiver(mUsbReceiver, filter);
                
		mConfigPath = CONFIG_PATH;

		xmlConfig       = new XMLConfig(mConfigPath);
		// Fair single-permit semaphore, used only as a lock object; it exists before postInit can
		// run from a posted callback.
		mConfigLock = new Semaphore(1,true);
	};

	/**
	 * Binder function, sets up message handler/returns message stream
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		// Clients talk to the service by sending Messages; they are dispatched through
		// IncomingHandler to handleMessage on the main thread.
		return mMessenger.getBinder();
	}

	/**
	 * Start service command
	 * Tries to start, if SD card is unmounted, defers the start until SD becomes available
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i( TAG, "+onStartCommand:" + intent + "," + flags + "," + startId + "," + startPending + "," + restartPending );
		VersionHelper helper = VersionHelper.getInstance(this);
		Log.i(TAG, helper.getVersion()) ;

		if( null!=intent ){
                        // Updated only for a real intent; a sticky restart with a null intent
                        // keeps the previous value.
                        isDeviceRebooted = intent.getBooleanExtra(RxLoggerService.KEY_RXLOGGER_DEVICE_REBOOT, false);
		}

		String currentConfig = mConfigPath;

		if (null != intent) {
			// getStringExtra returns null when the extra is absent, so a plain start falls back to
			// CONFIG_PATH below rather than keeping a custom path.
			mConfigPath = intent.getStringExtra(KEY_CONFIG_FILENAME);
		}

		if (null != mConfigPath) {
			// Config path was set, new config
		} else {
			mConfigPath = CONFIG_PATH;
		}

		// There are three cases. Before init the request is queued. While the monitor runs, the
		// config is reloaded from the possibly new path and diffed in place; for example, a start
		// with a new "cfn" while running makes initConfig point xmlConfig at the new file, and
		// resynchConfig restarts only what differs. Otherwise a full doStart runs.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (!initComplete) {
				Log.i( TAG, "Init not complete, queuing request" );
				startPending = true;
			} else if( null!=mMonitorThread ){
				Log.i( TAG, "Restarting - cfg:" + currentConfig + "->" + mConfigPath );
				initConfig();
        resynchConfig( xmlConfig.parse() );
				enableConfigWatching( true );
			} else {
				doStart();
			}
		} else {
			// SD not mounted
			if (!restartPending) {
				Toast.makeText(this, "RxLogger: External storage is not available.  Service will start once available.", Toast.LENGTH_LONG).show();
			}
			stopForeground(true);
			restartPending = true;
		}
		Log.i( TAG, "-onStartCommand:" + startPending + "," + restartPending );
		// START_STICKY lets the system recreate the service and call this again with a null
		// intent.
		return Service.START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d( TAG, "onUnbind" );
			return super.onUnbind(intent);
	}

	/**
	 * Service Tear-down
	 */
	@Override
	public void onDestroy() {
		Log.d( TAG, "onDestroy" );
		// doStop runs first, so plugins get PLUGIN_STOP and the monitor thread is joined before
		// the deinit messages and unbinding.
		doStop();

		if (mUsbReceiver != null) {
			unregisterReceiver(mUsbReceiver);
			mUsbReceiver = null;
		}

		// Every plugin gets PLUGIN_DEINIT before any of them is unbound below.
		for (RxLoggerPlugin plugin: mPlugins) {
			try {
				// 4: deinit command
				plugin.getMessenger().send(Message.obtain(null, RxLoggerPluginInterface.PLUGIN_DEINIT, 0, 0));
			} catch (RemoteException ex) {
				Log.e(TAG, "Exception sending deinit command to plugin", ex);
			}
		}

		for (RxLoggerPlugin plugin: mPlugins) {
			plugin.unBind();
		}

		super.onDestroy();
	}

	// - - - - Helper Functions - - - -
	public void notifyInitComplete() {
		// Check for all plugins init complete
		int numComplete = 0;

		// Counts plugins that have reported init; postInit runs once the count reaches the list
		// size.
		for (RxLoggerPlugin plugin: mPlugins) {
			if (plugin.isInitComplete()) {
				numComplete++;
			}
		}

		Log.d(TAG, numComplete + " of " + mPlugins.size() + " plugins completed init");

		// The !initComplete check keeps postInit from running twice, for example when a late
		// report arrives after the timeout has already run it.
		if ((numComplete == mPlugins.size()) && !initComplete) {
			postInit();
		}
	}

	/**
	 * Checks one direction only: each lhs key that rhs also has and whose value is a Boolean,
	 * Integer or String must be equal in rhs. Other types and keys missing from rhs are ignored,
	 * and a null bundle counts as identical. For example, {a:true,b:5} against {a:true,b:6} gives
	 * false, and against {a:true} gives true.
	 */
	boolean pluginConfigCompare( Bundle lhs, Bundle rhs ){
		if( null!=rhs && null!=lhs ){
			for (String key : lhs.keySet()) {
				Object mc = lhs.get(key);

				if (null!=mc) {
					if (rhs.containsKey(key) && 
						( mc.getClass().equals(Boolean.class) || 
						  mc.getClass().equals(Integer.class) || 
						  mc.getClass().equals(String.class) )) {
						Object tc = rhs.get(key);
						if( !mc.equals(tc) ){
							Log.i( TAG, "Mismatch plugin (" + key + ") " + mc.getClass() + ":"+ mc + " vs. " + tc );
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Walks the ordered key list stored under CONFIG_KEY_SET, up to the cutoff key that starts the
	 * main settings. Both lists must be the same size, and each earlier key must match by name and
	 * position, with equal Boolean, String or Integer values. For example, [X,Y,cutoff,Z] against
	 * [X,Y,cutoff,W] compares only X and Y. Sizes 4 and 5 give false at once, and so does any null
	 * bundle or list.
	 */
	boolean compareGlobalSettings( Bundle lhs, Bundle rhs ){
		if( null!=lhs && null!=rhs ){
			String keysetkey = RxLoggerPluginInterface.CONFIG_KEY_SET;
			String keycutoff = "-+-+(o)Main";

			ArrayList<String> lkeys = lhs.getStringArrayList(keysetkey);
			ArrayList<String> rkeys = rhs.getStringArrayList(keysetkey);

			if( null!=lkeys && null!=rkeys ){

				if( lkeys.size()!=rkeys.size() ){
					Log.w( TAG, "key size mismatch: " + lkeys.size() + "(" + lhs.containsKey(keysetkey) + ") new:" + rkeys.size() + "(" + rhs.containsKey(keysetkey) + ")" );
					return false;
				}

				Log.d( TAG, "Compare global settings up to item: \"" + keycutoff + "\"" );
				String lkey;
				String rkey;
				boolean global = true;
				for( int i=0; i<lkeys.size() && global; i++ ){
					lkey = lkeys.get(i);
					rkey = rkeys.get(i);
					// The loop condition stops after the cutoff key is reached, so no key after it
					// is compared.
					global = !lkey.equals(keycutoff);

					Log.d( TAG, "Compare: \"" + lkey + "\"(\""+rkey+"\") @ " + i + " global?" + global );

					if( global ){
						if( !lkey.equals(rkey) ){
							Log.w( TAG, "key order out." );
							return false;
						}

						Object lval = lhs.get( lkey );
						Object rval = rhs.get( rkey );

						if( lval.getClass().equals( Boolean.class ) || 
								lval.getClass().equals( String.class ) || 
								lval.getClass().equals( Integer.class ) ){
							if( !lval.equals(rval) ){
								return false;
							}
						} 
					} else {
						Log.d( TAG, "Reached main settings." );
						// hit top of main bundle, exiting
					}
				}

				return true;
			}
			Log.w( TAG, "Null Order Lists" );
		}
		return false;
	}


	// Main plugin config is handled separately from the other plugins.
	boolean resyncMainPlugin( Bundle newconfig ){
		// 2: start command
		int cmd = RxLoggerPluginInterface.PLUGIN_START;
		boolean success = true;

		Log.i( TAG, "Resync Main config..." );

		// While not running there is no live monitor thread to compare against, so this reports
		// success and the plugin resync goes ahead.
		if( !RxLoggerService.isRunning ){
			return true;
		}

		synchronized(mConfigLock) {
			try{
				Bundle newbundle = newconfig.getBundle("Main");
				Bundle cfgbundle = mConfig.getBundle("Main");
				boolean sendcmd = false;

				// If the global settings differ, this returns false and resynchConfig falls back
				// to a full restart. If only other Main values differ, just the monitor thread is
				// restarted. If either bundle is missing, nothing happens and success stays true.
				if( null!=cfgbundle && null!=newbundle ){
					success = compareGlobalSettings( cfgbundle, newbundle );
					if( success ){
						if( !pluginConfigCompare( cfgbundle, newbundle ) ){
							Log.d( TAG, "config different, restart/start" );
							cmd = RxLoggerPluginInterface.PLUGIN_START;
							sendcmd = true;
						} else {
							Log.d( TAG, "no need to restart Main" );
						}
					} else {
						Log.i(TAG, "Global settings changed.");
					}
				} else {
					Log.w(TAG, "resync-nulls:" + (null==cfgbundle) + " " + (null==newbundle) );
				}

				if( sendcmd ){
					Log.i( TAG, "main configs don't match, snd " + cmd + " to main" );
					// Stopping first is required, because startMainPlugin does nothing while
					// mMonitorThread is still set.
					stopMainPlugin();
					startMainPlugin( newbundle );
				}
			} catch (Exception ex) {
				success = false;
				Log.e(TAG, "Error reconfiguring main:" + ex.getMessage());
			}
		}
		return success;
	}

	void resynchConfig( Bundle newconfig ){
		// Compute command to send (2: start, 3: stop)
		int cmd = RxLoggerPluginInterface.PLUGIN_START;
		boolean success = true;

		synchronized(mConfigLock) {
			try{
				// A failed Main resync skips all plugin messages and forces the full restart at
				// the end.
				success = resyncMainPlugin( newconfig );

				if( success ){
					for (RxLoggerPlugin plugin: mPlugins) {
						Bundle newbundle = newconfig.getBundle( plugin.getPluginName() );
						Bundle cfgbundle = mConfig.getBundle( plugin.getPluginName() );
						// Stays false when either bundle is missing, which breaks the loop and
						// forces a full restart.
						boolean pluginsuccess = false; // null config
						boolean currenable = false;
						boolean newenable = true;
						boolean sendcmd = false;

						if( null != cfgbundle && null != newbundle ) {
							currenable = cfgbundle.getBoolean( "Enable Plugin" );
							newenable = newbundle.getBoolean( "Enable Plugin" );

							Log.d( TAG, "resync " + plugin.getPluginName() + " enabled:" + currenable + " -> " + newenable );
							pluginsuccess = true;
							// If the enable flag flips, the plugin gets PLUGIN_START or
							// PLUGIN_STOP. If it stays enabled, a start is sent only when
							// pluginConfigCompare finds a difference. If it stays disabled,
							// nothing is sent.
							if( newenable != currenable ){
								cmd = newenable ? RxLoggerPluginInterface.PLUGIN_START : RxLoggerPluginInterface.PLUGIN_STOP;
								sendcmd = true;
							} else {
								if( newenable ){
									boolean identical = pluginConfigCompare( cfgbundle, newbundle );
									if( !identical ){
										Log.d( TAG, "config different, restart/start" );
										sendcmd = true;
										cmd = RxLoggerPluginInterface.PLUGIN_START;
									} else {
										Log.d( TAG, "no need to restart " + plugin.getPluginName() );
									}
								} else {
									// nothing to do... yey
								}
							}
						} else {
							Log.w(TAG, "resync-nulls:" + (null==cfgbundle) + " " + (null==newbundle) );

						}

						if( sendcmd ){
							Log.i( TAG, "plugins don't match, snd " + cmd + " to:" + plugin.getPluginName() );
							// A plugin being started or restarted gets PLUGIN_STOP first, except
							// the one named "SnapshotPlugin". A plugin being disabled gets only
							// the single stop below.
							if( newenable ){
								Log.i( TAG, "snd stop first if not [SnapshotPlugin] plugin:" + plugin.getPluginName() );
								if( !plugin.getPluginName().equals("SnapshotPlugin")){
									plugin.getMessenger().send(Message.obtain(null, RxLoggerPluginInterface.PLUGIN_STOP, 0, 0));
								}
							}

							Message msg = Message.obtain(null, cmd, 0, 0);
							// The new bundle is attached even to a stop message.
							msg.setData( newbundle );
							plugin.getMessenger().send(msg);
						}

						success = success && pluginsuccess;
						if( !success ){ // stop now, next level processes should fail as well.
							break;
						}
					}

					if( success ){
						// The file is read into mConfig only after every message is sent, so
						// mConfig holds the old values during the comparisons and the new ones for
						// the next resync.
						if(!safeParse()){
							success = false;
						}
					}
				}
			} catch (Exception ex) {
				success = false;
				Log.e(TAG, "Error reconfiguring plugins:" + ex.getMessage());
			}
		}

		Log.i( TAG, "resynchConfig success:" + success );

		if( !success ){
			Log.w( TAG, "Failed to resync config, Manually Restarting service..." );
			// A stop without a media rescan, a sleep of RESTART_DELAY on the calling thread, then
			// doStart, which reads the file again.
			doStop( false );
			try {
				Thread.sleep( RESTART_DELAY ); // 2 seconds...
			}
			catch( InterruptedException ex ){
				// Don't care.
			}
			doStart();
		}
	}

	boolean safeParse(){
		synchronized(mConfigLock){
			boolean result = false;
			try {
				// Parses the file into the existing mConfig; an exception is printed and reported
				// as false.
				result = xmlConfig.parse(mConfig);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return result;
		}
	}

	boolean initConfig(){
		Log.i( TAG, "Initializing config w:" + mConfigPath );

		boolean success = false;
		// Stops the old watcher before it is replaced, so it does not keep watching the previous
		// folder.
		enableConfigWatching( false );

		xmlConfig       = new XMLConfig(mConfigPath);

		File cfg = new File( mConfigPath );
		try {
			// Creates the config folder so the new watcher has a directory to observe.
			cfg.getParentFile().mkdirs();
		}
		catch( Exception ex ){
			Log.e( TAG, "Failed to create dirs!" + ex.getMessage() );
		}
		// The new watcher is not started here; doStart and onStartCommand call
		// enableConfigWatching(true) afterwards.
		mConfigMonitor = new ConfigWatcher( cfg.getAbsolutePath() );
                
		return success;
	}

	private void postInit() {
		// Set before anything else, so neither the timeout nor notifyInitComplete runs postInit
		// again.
		initComplete = true;
		synchronized(mConfigLock) {
			// Defaults come first: Main from MonitorTask and each plugin's own config. safeParse
			// then reads the file into the same bundle.
			Bundle mainLogConfig = MonitorTask.getDefaultConfig();
			mConfig.putBundle("Main", mainLogConfig);
			for (RxLoggerPlugin plugin : mPlugins) {
				mConfig.putBundle(plugin.getPluginName(), plugin.getConfig());
			}
		}
		initConfig();
		safeParse();

		// A start queued before init completed is run now; the flag is cleared only after doStart
		// returns.
		if (startPending) {
			Log.d(TAG, "Start was pending, starting now");
			doStart();
			startPending = false;
		}
	}

	static class IncomingHandler extends Handler {
		/**
		 * A weak reference keeps queued messages from holding a destroyed service; messages that
		 * arrive after it has been collected are dropped.
		 */
		private final WeakReference<RxLoggerService> mService;

		public IncomingHandler(RxLoggerService service) {
			mService = new WeakReference<RxLoggerService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			RxLoggerService service = mService.get();

			if (service != null) {
				service.handleMessage(msg);
			}
		}
	}

	public void handleMessage(Message msg) {
		Log.d(TAG, "Incoming Message:" + msg);

		switch (msg.what) {
			// The init, start and deinit commands are only logged.
			case RxLoggerPrivateInterface.ANDROID_MONITOR_INIT:
				Log.d(TAG, "Init Command");
				break;
			case RxLoggerPrivateInterface.ANDROID_MONITOR_START:
				Log.d(TAG, "Start Command");
				break;
			case RxLoggerPrivateInterface.ANDROID_MONITOR_STOP:
				Log.i(TAG, "Stop Command");
				doStop();
				// after stop, switch back to the base config
				if( !mConfigPath.equals( CONFIG_PATH ) ){
					mConfigPath = CONFIG_PATH;
					initConfig();
					safeParse();
				}
				break;
			case RxLoggerPrivateInterface.ANDROID_MONITOR_DEINIT:
				Log.d(TAG, "DeInit Command");
				break;
			case RxLoggerPrivateInterface.ANDROID_MONITOR_GET_CONFIG:
				// The reply Messenger arrives as a parcelable under MAIN_ACTIVITY_HANDLER; the
				// answer reuses the same what code and carries mConfig as its data.
				Messenger mMainActivity = msg.getData().getParcelable(RxLoggerPrivateInterface.MAIN_ACTIVITY_HANDLER);

				synchronized(mConfigLock) {
					Log.d(TAG, "Get cfg cmd - cfg grps:"+mConfig.keySet().size()+" rcvnull?:" + (null==mMainActivity) );

					// Send config
					if (mMainActivity != null) {
						try {
							Message configMsg = Message.obtain(null, RxLoggerPrivateInterface.ANDROID_MONITOR_GET_CONFIG, 0, 0);
							configMsg.setData(mConfig);
							mMainActivity.send(configMsg);
						} catch (RemoteException ex) {
							Log.e(TAG, "Error sending config to activity", ex);
						}
					}
				}
				break;
			case RxLoggerPrivateInterface.ANDROID_MONITOR_SET_CONFIG:
				Bundle config = msg.getData();

				if (config != null) {
					// Just grab whole config for now
					Log.d(TAG, "Got updated config, overwriting current config, nulls?:"+(null==xmlConfig) +" "+(null==mMonitorThread) + "running?:" + RxLoggerService.isRunning );

					// The received bundle is exported through xmlConfig. mConfig is replaced only
					// while stopped; while running it keeps the live values, which resynchConfig
					// compares against the parsed file.
					if( null!=xmlConfig ){
						xmlConfig.export( config );
					}

					// Update 
					synchronized(mConfigLock) {
						if( !RxLoggerService.isRunning ){
							mConfig = config;
						}
					}
				}

				break;
			case RxLoggerPrivateInterface.ANDROID_MONITOR_REQUEST_STATUS:
				sendStatus();
				break;
			default:
				break;
		}
	}

	void enableConfigWatching( boolean enable ){
		Log.d( TAG, "enableConfigWatching(" + enable + ") | on: " + mConfigPath + " mon null?:" + ( null==mConfigMonitor ) );
		// Before the first initConfig there is no watcher, and the call does nothing.
		if( null!=mConfigMonitor ){
			if( enable ){
				mConfigMonitor.startWatching();
			} else {
				mConfigMonitor.stopWatching();
			}
		}
	}

	/***
	 *
	 * FileObserver subclass to handle events on config files.
	 *
	 */
	class ConfigWatcher extends FileObserver {
		File mFile;
		long mStamp;
		/**
		 * Observing the parent folder rather than the file lets events arrive even if the file is
		 * created after watching begins; onEvent filters by name.
		 */
		ConfigWatcher( String file ){
			// Setup watcher to monitor the folder containing the configuration file.
			super( new File( file ).getParent(), FileObserver.CLOSE_WRITE );
			mFile = new File( file );
			mStamp = mFile.lastModified();
			Log.i(TAG, "ConfigWatcher: parent of \"" + file + "\" last mod:" + mStamp + " name:" + mFile.getName() );
		}

		/**
		 * Runs on the main looper. While running, the file is parsed and diffed against mConfig;
		 * otherwise it is only read into mConfig so config requests see it.
		 */
		void refreshConfig(){
			// File modified, reload config, update UI/send start messages, as necessary.
			// Only worry about running plugins, don't bother starting non running configs.
			if( null!=mMonitorThread ){
				Log.i( TAG, "refreshConfig service running - cfg exists:" + mFile.exists() );

				Bundle newcfg = xmlConfig.parse();
				resynchConfig( newcfg );
			} else {
				// Safety to stage changes so if the service is started it has the configuration it should.
				safeParse();
			}
		}

		@Override
		public void onEvent( int event, String path ){
			// The path given is relative to the watched folder, so comparing it with the file name
			// ignores writes to other files there. Handling is posted to the main looper because
			// FileObserver calls onEvent on its own thread.
			if( ( event & FileObserver.CLOSE_WRITE ) > 0 ){
				Log.d( TAG, "close write on:" + path);
				if( null!=path ){
					// Library specs state path is relative to the folder being observed.
					if( path.equals( mFile.getName() ) ){
						Log.i( TAG, "Detected change in config file, reloading file:" + path );
						// File is our config file, reload on the main thread, which also starts and stops the service.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								refreshConfig();
							}
						});
					} else {
						Log.i(TAG, "Write on: " + path + " curr conf:" + mFile.getName() );
					}
				}

			} else {

				// Events other than CLOSE_WRITE only refresh the stored modification time.
				long newstamp = mFile.lastModified();
				Log.i(TAG, "Received file observer event: " + String.format("%08X", event) + " path: " + path  + " last mod:" + mFile.lastModified() );

				// Record the current modification time
				mStamp = newstamp;
			}
		}
	};

	boolean notifyIsEnabled(){
		synchronized(mConfigLock) {
			boolean systemnotify = true;
			if( null!=mConfig ){
				Bundle maincfg = mConfig.getBundle( "Main" );
				if( null!=maincfg ){
					// Notifications default to enabled when mConfig, its Main bundle or the key is
					// missing.
					systemnotify = maincfg.getBoolean("Enable notifications", true);
				}
			}
			return systemnotify;
		}
	}

	void notifyUser( int stringid ) {
		boolean systemnotify = notifyIsEnabled();
                
		// When notifications are disabled, startForeground is not called and the service stays in
		// the background; tapping the notification opens MainActivity with CLEAR_TOP.
		if (systemnotify) {
			CharSequence text = getText( stringid );
			Notification notification = new Notification(R.drawable.ic_symbol_notify, text, System.currentTimeMillis());

			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(this, getText(R.string.notification_title), getText(R.string.notification_text), pendingIntent);
			startForeground(ONGOING_NOTIFICATION, notification);
		}
	}

	void sendStatus() {
		int status = 0;

		if (mMonitorThread != null) {
			// Status is 1 only if a monitor thread exists and is still alive; a finished or
			// missing thread reports 0.
			status = mMonitorThread.isAlive() ? 1 : 0;
		}

		Log.d(TAG, "send status (" + status + ") broadcast from: " + android.os.Process.myTid() );

		// Broadcast a status intent
		synchronized(mConfigLock) {
			try {
				Intent statusIntent = new Intent("com.symbol.rxlogger.intent.action.STATUS");

				statusIntent.putExtra("status", status);

				// "notified" is added only when mConfig has a Main bundle; the nested lock inside
				// notifyIsEnabled is reentrant.
				if ((mConfig != null) && mConfig.containsKey("Main"))
				{
					statusIntent.putExtra("notified", notifyIsEnabled() );
				}

				Context context = getApplicationContext();

				context.sendBroadcast(statusIntent);
			} catch (Exception ex) {
				Log.e(TAG, "Exception sending status:");
				ex.printStackTrace();
			}
		}
	}

	void startMainPlugin( Bundle config ){
		Log.i( TAG, "Starting main plugin..." );
		// Does nothing while a monitor thread exists; stopMainPlugin must clear it first.
		if (mMonitorThread == null) {
			mMonitorThread = new MonitorTask(this);
			mMonitorThread.setConfig(config);
			mMonitorThread.start();

			// Create the data collection message
			Message collectDataMessage = Message.obtain();
			collectDataMessage.what = MonitorTask.COLLECT_DATA;

			Message eventMessage = Message.obtain();
			Bundle data = new Bundle();
			// The reboot flag is used up by this start, so later restarts log "Startup" with
			// device info.
			if (isDeviceRebooted) {
				data.putString("EVENT_TYPE", "Reboot");
                data.putString("EVENT_DETAILS", "Reboot happened");
			} else {
				data.putString("EVENT_TYPE", "Startup");
				data.putString("EVENT_DETAILS", getDeviceInfo());
			}
			isDeviceRebooted = false;
            // 1: write event
            eventMessage.what = MonitorTask.PUSH_EVENT;
            eventMessage.setData(data);

			// Need to wait here for the monitor task's handler to be ready
			synchronized (mMonitorThread.getLockObject())
			{
				// getHandler is used only after isHandlerReady reports true. The loop checks again
				// after every wakeup, and an interrupt is logged while waiting continues.
				while (!mMonitorThread.isHandlerReady())
				{
					try {
								mMonitorThread.getLockObject().wait();
					} catch (InterruptedException e) {
						Log.i(TAG, "Wait for handler interrupted");
					}
				}
			}
			// Send message to log startup/reboot event info
			mMonitorThread.getHandler().sendMessage(eventMessage);
			// Send message to start data collection
			mMonitorThread.getHandler().sendMessage(collectDataMessage);
		}
	}

	private void doStart() {
		Log.i(TAG, "doStart(" + android.os.Process.myTid()+")" );
		initConfig();
		// Watching starts even when the monitor is already running.
		enableConfigWatching( true );

		if (mMonitorThread == null) {
			boolean validConfig = false;
			// Gather config for UI/plugins
			synchronized(mConfigLock) {
				try {
					// Runs even when parsing fails; Main and the plugins then start from whatever
					// mConfig holds, such as the defaults from postInit.
					validConfig = safeParse();

					notifyUser( validConfig ? R.string.notification_message : R.string.notification_invalid_config );
					startMainPlugin( mConfig.getBundle("Main") );

					// Send Start Commands to Plugins
					for (RxLoggerPlugin plugin: mPlugins) {
						try {
							// Send start command
							Bundle pluginConfig = mConfig.getBundle(plugin.getPluginName());
							// Plugins without a bundle, or with "Enable Plugin" false, get no
							// start message.
							if( null!=pluginConfig ){
								boolean pluginEnable = pluginConfig.getBoolean( "Enable Plugin" );
								Log.i(TAG, plugin.getPluginName() + " plugin enabled?" + pluginEnable );

								if( pluginEnable ){
									Message startMsg = Message.obtain(null, RxLoggerPluginInterface.PLUGIN_START, 0, 0);
									startMsg.setData(pluginConfig);
									plugin.getMessenger().send(startMsg);
								}
							}
						} catch (RemoteException ex) {
							Log.e(TAG, "Exception sending start command to plugin", ex);
						}
					}

				} catch (Exception ex) {
					Log.e(TAG, "Error starting service:" + ex.getMessage());
				}
			}

			if( !validConfig ){
				// A Toast needs a Looper on the current thread, so it is skipped when doStart runs
				// on a thread without one.
				if( null!=Looper.myLooper() ){
					Toast.makeText(this,"Invalid configuration read from device. Using defaults.", Toast.LENGTH_SHORT).show();
				}
				Log.w( TAG, "Starting service with defaults (invalid config)." );
				// Bad config read from file, we'll continue with defaults.
				// Just the system's trying to save itself from misconfiguration.
			}
		} else {
			Log.d(TAG, "Monitor thread already running");
		}
		sendStatus();

		// Stays false if an exception occurred before startMainPlugin created the thread.
		isRunning = null!=mMonitorThread;
	}

	void stopMainPlugin(){
		if (mMonitorThread != null) {
			Log.d(TAG, "Stopping main plugin");
			mMonitorThread.requestStop();
			try {
						int timeout = 5000; // 5 seconds
						// Waits at most five seconds; the reference is cleared below even if the
						// thread is still alive, so a later start builds a new MonitorTask.
						mMonitorThread.join(timeout);
			} catch (InterruptedException e) {
						Log.w(TAG, "Interrupted while waiting for monitor thread");
			}
			mMonitorThread = null;
		} else {
			Log.d(TAG, "Monitor thread not running");
		}
	}

	private void doStop() {
		doStop(true);
	}

	private void doStop(boolean rescan) {
		Log.i(TAG, "doStop(" + android.os.Process.myTid()+")" );
		// Cleared and watching turned off first, so config writes during shutdown do not trigger a
		// resync.
		isRunning = false;
		enableConfigWatching( false );

		if (mMonitorThread != null) {
			// Measure how long it takes to stop plugins
			long start = System.currentTimeMillis();

				// Send Stop Commands to Plugins
				for (RxLoggerPlugin plugin: mPlugins) {
					try {
						// Send stop command
						plugin.getMessenger().send(Message.obtain(null, RxLoggerPluginInterface.PLUGIN_STOP, 0, 0));
					} catch (RemoteException ex) {
						Log.e(TAG, "Exception sending stop command to plugin", ex);
					}
				}

			stopMainPlugin();

			Log.i(TAG, "Stopping plugins took " + (System.currentTimeMillis() - start) + "ms");

			// mtp rescan can be disabled by the caller
			if( rescan ){
				ReScanLogFiles();
			}
		} else {
			Log.d(TAG, "Monitor thread not running");
		}
		// Runs even when nothing was running, so the notification is dropped and listeners get
		// status 0.
		stopForeground(true);
		sendStatus();
	}

	public void PushPluginMessage(Message msg) {
		if (mMonitorThread != null) {
			Log.d(TAG, "snd msg to monthread" );
			// Push down to monitor thread
			Handler monitorHandler = mMonitorThread.getHandler();

			if (monitorHandler != null) {
				// Message.obtain(msg) copies the message, because the original belongs to the
				// caller's dispatch and a Message cannot be queued twice.
				Message cloned = Message.obtain(msg);
				// Change the type(what) field
				cloned.what = MonitorTask.PUSH_EVENT;

				monitorHandler.sendMessage(cloned);
			}
		}
	}
        
        /**
         * This method accumulates the device information that needs to be logged when the device 
         * boots up or restarts for any reason
         * @return string containing the device information
         */
        private String getDeviceInfo() {
        	// Fields are separated by three spaces; this is the startup event's details text.
        	StringBuilder report = new StringBuilder();
        	report.append("DEVICE: "+ Build.DEVICE +"   ");
        	report.append("ANDROID VERSION: "+ Build.VERSION.RELEASE +"   ");
        	report.append("BUILD ID: "+ Build.ID + "   ");
        	report.append("BOOTLOADER: " + Build.BOOTLOADER + "   ");
        	report.append("VERSION.CODENAME: "+ Build.VERSION.CODENAME +"   ");
        	Log.d(TAG, "DeviceInfo: "+ report.toString());
        	return report.toString();
        }

	public void ReScanLogFiles() {
		// Makes full rescan request in background thread.
		
		try {
			// The log path is read under the lock, and the scan runs on a new thread outside it.
			// Without a Main bundle or "Log path" only a warning is logged.
			if (mConfig != null) {
				String path = null;

				synchronized(mConfigLock) {
					Bundle mainConfig = mConfig.getBundle("Main");

					if (mainConfig != null) {
						path = mainConfig.getString("Log path");
					}
				}

				if (path != null) {
					Log.d(TAG, "Requesting scan of: " + path);
					new Thread(new ReScan(path, getApplicationContext())).start();
				} else {
					Log.w(TAG, "Rescan couldn't get log path");
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception rescanning logs files", ex);
		}
	}
}
