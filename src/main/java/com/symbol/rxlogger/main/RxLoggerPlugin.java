/*
 * Connects RxLoggerService to one plugin service and relays messages between them. Bind resolves
 * the plugin through an intent that carries the pick-plugin action plus the plugin name as its
 * category. Once connected, the callback sends the plugin a reply Messenger and then a config
 * request. Replies reach IncomingHandler, which passes them to handleMessage on the looper of the
 * thread that built this object. Write messages go to the service, and the config reply is stored,
 * marks init complete and notifies the service. mBound and mPluginMessenger change only through
 * Bind, unBind and the connection callbacks, so getMessenger returns null until the first
 * connection and after a disconnect.
 */
package com.symbol.rxlogger.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.symbol.rxlogger.plugininterface.RxLoggerPluginInterface;

import java.lang.ref.WeakReference;

public class RxLoggerPlugin {
	
    public static final String TAG = "RxLoggerPlugin";
	private Messenger mPluginMessenger;
	/**
	 * Set true only in onServiceConnected, not in Bind, so it stays false while a bind request is
	 * still pending.
	 */
	private Boolean mBound = false;
	private RxLoggerService mMonitorService = null;
	private String mPluginName = "";
	private Bundle mConfig;
	/**
	 * Reply channel handed to the plugin in PLUGIN_INIT; its Handler is built with this object, so
	 * it uses the looper of the constructing thread.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
	/**
	 * Becomes true when the plugin answers PLUGIN_REQUEST_CONFIG and is never reset, not even by
	 * unBind or a disconnect.
	 */
	private Boolean initComplete = false;
	
	
	public RxLoggerPlugin(RxLoggerService ms, String pluginName) {
		mMonitorService = ms;
		mPluginName = pluginName;
	}
	
	public void Bind() {
		if (!mBound) {
			Log.d(TAG, "Binding to plugin: " + mPluginName);
			Intent intent = new Intent(RxLoggerPluginInterface.RX_LOGGER_PICK_PLUGIN_ACTION);
			// Using the plugin name as the category selects which service answers the shared pick
			// action.
			intent.addCategory(mPluginName);
			// BIND_AUTO_CREATE starts the plugin service if needed; a true result only means the
			// request was accepted, and the connection arrives later in onServiceConnected.
			if (mMonitorService.bindService(intent, mPluginConnection, Context.BIND_AUTO_CREATE) ) {
			    Log.d(TAG, "bindService succeeded");
            } else {
                Log.d(TAG, "bindService failed");
            }
		}
	}
	
	public void unBind() {
		if (mBound ) {
			Log.d(TAG, "Unbinding from plugin: " + mPluginName);
			mMonitorService.unbindService(mPluginConnection);
			// Cleared here because Android does not call onServiceDisconnected for an unbind the
			// client requests itself.
			mBound = false;
		}
	}

	public Boolean isBound() {
	    return mBound;
	}
	
	public Boolean isInitComplete() {
	    return initComplete;
	}
	
	public String getPluginName() {
	    return mPluginName;
	}
	
	public Messenger getMessenger() {
	    return mPluginMessenger;
	}
	
    static class IncomingHandler extends Handler {
        /**
         * Weak, so a queued message does not keep the plugin object alive; messages that arrive
         * after it is collected are dropped.
         */
        private final WeakReference<RxLoggerPlugin> mPlugin; 

        public IncomingHandler(RxLoggerPlugin plugin) {
          mPlugin = new WeakReference<RxLoggerPlugin>(plugin);
        }
        
        @Override
        public void handleMessage(Message msg) {
            RxLoggerPlugin plugin = mPlugin.get();
            if (plugin != null) {
                plugin.handleMessage(msg);
            }
        }
    }
	
	/**
	 * RX_LOGGER_WRITE_MSG is forwarded to the service. PLUGIN_REQUEST_CONFIG stores the config and marks init complete. Other
	 * codes are ignored.
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
		
			// Message from plugin with plugin init data to forward to the monitor service
			case RxLoggerPluginInterface.RX_LOGGER_WRITE_MSG: {
				mMonitorService.PushPluginMessage(msg);
				break;
			}

			// Message from plugin with plugin config/settings response
			case RxLoggerPluginInterface.PLUGIN_REQUEST_CONFIG: {
				Log.d(TAG, "Got config from plugin: " + mPluginName);
				// The plugin's attached bundle is kept as received and handed out by getConfig.
				mConfig = msg.getData();
				initComplete = true;
				// initComplete is set first, so isInitComplete already returns true while
				// notifyInitComplete runs.
				mMonitorService.notifyInitComplete();
				break;
			}

			default:
		}		
	}
	
	public Bundle getConfig() {
		return mConfig;
	}

    private ServiceConnection mPluginConnection = new ServiceConnection() {
        // Called when the connection with the plugin service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
        	Log.d(TAG, "PluginConnection: onServiceConnected: " + mPluginName);
            // The reply Messenger (PLUGIN_INIT) goes out before the config request (PLUGIN_REQUEST_CONFIG), so the
            // plugin already knows where to answer. The two sends are tried independently.
            mPluginMessenger = new Messenger(service);
            // Marked bound only here, so isBound means the connection is live, not merely
            // requested.
            mBound = true;
            
            try {
                Message msg = Message.obtain(null, RxLoggerPluginInterface.PLUGIN_INIT);
                Bundle data = new Bundle();
                // Messages the plugin sends to this Messenger reach IncomingHandler and from there
                // handleMessage.
                data.putParcelable(RxLoggerPluginInterface.RX_LOGGER_SERVICE_HANDLER, mMessenger);
                msg.setData(data);
                mPluginMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Error sending init message to plugin");
            }

            try {
                Message msg = Message.obtain(null, RxLoggerPluginInterface.PLUGIN_REQUEST_CONFIG);
                mPluginMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Error requesting config from plugin");
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
        	Log.d(TAG, "PluginConnectionServiceDisconnected: " + mPluginName);
            // Reached only when the plugin side drops; the binding stays registered, and a later
            // reconnect runs onServiceConnected again, repeating init and the config request.
            mBound = false;
            mPluginMessenger = null;
        }
    };	
}
