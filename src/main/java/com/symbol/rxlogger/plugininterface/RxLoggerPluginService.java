package com.symbol.rxlogger.plugininterface;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * RxLogger Plugin abstract class.
 * <p>
 * All RxLogger Plugin classes must be a subclass of the RxLoggerPlugin Service. <br>
 * This class provides the basic functionality and interface needed for the service to
 * interact with the MonitorService. In RxLogger context, plugins are Android
 * Services that implement a Message Handler to interact with the Monitor Service. <br>
 *
 */
public abstract class RxLoggerPluginService extends Service {
	public static final String TAG = "RxLoggerPluginService";
	private static final String DEFAULT_PLUGIN_NAME =
			"DefaultPlugin";

	private static final boolean TRACE = false;

	private static boolean SysInstalled = false;

	// Receives messages from the monitor service
	private final Messenger mMessenger =
			new Messenger(new IncomingHandler(this));

	/** Our interface to the central monitor service */
	private Messenger mMonitorService = null;

	// Configuration
	private Bundle mConfig = new Bundle();

	ArrayList<String> mKeylist = new ArrayList<String>();

	/** Forwards incoming messages to the plugin, holding it
	 * only through a weak reference
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<RxLoggerPluginService> mPlugin;

		public IncomingHandler(RxLoggerPluginService plugin) {
			mPlugin = new WeakReference<RxLoggerPluginService>(plugin);
		}

		@Override
		public void handleMessage(Message msg) {
			RxLoggerPluginService plugin = mPlugin.get();
			if (plugin != null) {
				plugin.handleMessage(msg);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Put the "plugin enabled" key in our key list.
		// Used by the monitor service to index the bundle.
		mKeylist.add(RxLoggerPluginInterface.PLUGIN_ENABLED_KEY);
		mConfig.putBoolean(RxLoggerPluginInterface.PLUGIN_ENABLED_KEY,
						   true);
		mConfig.putStringArrayList(RxLoggerPluginInterface.CONFIG_KEY_SET,
								   mKeylist);

		// Determine if this is system installed or not.
		try{
			int flags = getPackageManager().getApplicationInfo(getPackageName(), 0).flags;

			if( ((flags & ApplicationInfo.FLAG_SYSTEM) == 1) ||
			    ((flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1))
				SysInstalled = true;

		} catch( PackageManager.NameNotFoundException nfe){
			Log.d(TAG, "Unable to get ApplicationInfo object.");
			nfe.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		return mMessenger.getBinder();
	}

	/**
	 * This method determines if the plugin is system installed or not.
	 *
	 * @return true if the plugin is system installed, false other wise.
	 */
	public boolean SystemInstalled(){
		return SysInstalled;
	}

	/** Message handler
	 *
	 * Messages are posted here when received from
	 * monitor service.
	 *
	 * @param msg Message instance passed to the function.
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case RxLoggerPluginInterface.PLUGIN_INIT:
			Log.d(TAG, "GotMessage: Init");

			// Save service handle
			mMonitorService =
				msg.getData().getParcelable(RxLoggerPluginInterface.RX_LOGGER_SERVICE_HANDLER);

			try {
				pluginInit();
			} catch (Exception e) {
				Log.e(TAG, "Exception initializing plugin", e);
			}

			break;
		case RxLoggerPluginInterface.PLUGIN_START:
			Log.d(TAG, "GotMessage: Start");

			Bundle newConfig = msg.getData();
			if(newConfig != null) {
				mConfig = newConfig;
			}

			try {
				pluginStart(mConfig);
			} catch (Exception e) {
				Log.e(TAG, "Exception starting plugin", e);
			}

			break;
		case RxLoggerPluginInterface.PLUGIN_STOP:
			Log.d(TAG, "GotMessage: Stop");
			try {
				pluginStop();
			} catch (Exception e) {
				Log.e(TAG, "Exception stopping plugin", e);
			}

			break;
		case RxLoggerPluginInterface.PLUGIN_DEINIT:
			Log.d(TAG, "GotMessage: DeInit");
			try {
				pluginDeinit();
			} catch (Exception e) {
				Log.e(TAG, "Exception deiniting plugin", e);
			}

			break;
		case RxLoggerPluginInterface.PLUGIN_REQUEST_CONFIG:
			try {
				if (mMonitorService != null) {
					Message configMsg = Message.obtain(null, RxLoggerPluginInterface.PLUGIN_REQUEST_CONFIG);

					configMsg.setData(mConfig);
					mMonitorService.send(configMsg);
				}

			} catch (RemoteException e) {
				Log.e(TAG, "Error sending config to service", e);
			}
		}
	}


	//------------------------------------------------------------ INTERFACE

	// Call to add a configuration string to the bundle.
	public void addConfigString(String key, String value) {
		if(!mKeylist.contains(key))
			mKeylist.add(key);

		mConfig.putString(key, value);
		mConfig.putStringArrayList(RxLoggerPluginInterface.CONFIG_KEY_SET,
								   mKeylist);
	}

	// Call to add an configuration integer to the bundle
	public void addConfigInt(String key, int value) {
		if(!mKeylist.contains(key))
			mKeylist.add(key);

		mConfig.putInt(key, value);
		mConfig.putStringArrayList(RxLoggerPluginInterface.CONFIG_KEY_SET,
								   mKeylist);
	}

	// Call to add a Boolean to the bundle
	public void addConfigBoolean(String key, Boolean value) {
		if(!mKeylist.contains(key))
			mKeylist.add(key);

		mConfig.putBoolean(key, value);
		mConfig.putStringArrayList(RxLoggerPluginInterface.CONFIG_KEY_SET,
								   mKeylist);
	}

	// Use this to send a message to the Monitor
	public void publishLogMessage(String message) {
		try {
			Message msg = Message.obtain(null,
					RxLoggerPluginInterface.RX_LOGGER_WRITE_MSG);
			// Event specific details should be filtered by RxLogger
			// plugin author so there are no
			// conflicts. Sanitize to remove commas (,)
			String sanitized = message.replace(",", "|");

			msg.getData().putString(RxLoggerPluginInterface.RX_LOGGER_EVENT_TYPE_KEY, getPluginName());
			msg.getData().putString(RxLoggerPluginInterface.RX_LOGGER_EVENT_DETAILS_KEY, sanitized);
			mMonitorService.send(msg);
		} catch (RemoteException e) {
			Log.e(TAG, "Exception publishing log message", e);
		}
	}

	// Call to get configuration associated with this plugin
	public Bundle getConfig() {
		return mConfig;
	}


	//------------------------------------------------------------ ABSTRACT METHODS

	// Set these to recognizable names for the plugin
	public abstract String getPluginName();

	// Msgs from Monitor Service that Plugin should handle
	public abstract void pluginInit();
	public abstract void pluginStart(Bundle config);
	public abstract void pluginStop();
	public abstract void pluginDeinit();
}
