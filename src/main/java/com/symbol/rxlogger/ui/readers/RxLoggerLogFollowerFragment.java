/*
 * Adds plugin awareness to FileFollowerFragment: each instance carries a plugin name and reports
 * to the hosting activity, through PluginSelectedListener, when it is shown or hidden and when it
 * wants that plugin's config changed. The name arrives in the arguments, is saved with the
 * instance state and is read back in onCreate. onResume and onPause send the viewing
 * notifications.
 */
package com.symbol.rxlogger.ui.readers;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.symbol.rxlogger.ui.PluginSelectedListener;

public class RxLoggerLogFollowerFragment extends FileFollowerFragment {
	PluginSelectedListener mListener;
	String mPluginName;
	static final String PLUGIN_NAME_KEY = "plgnmkey";
	
	/**
	 * Writes the name into the caller's bundle, so args must not be null and the caller sees the
	 * added key.
	 */
	public static RxLoggerLogFollowerFragment newInstance(Bundle args, String pluginName) {
		RxLoggerLogFollowerFragment ff = new RxLoggerLogFollowerFragment();
		args.putString(PLUGIN_NAME_KEY, pluginName);
		ff.setArguments(args);
		return ff;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PLUGIN_NAME_KEY, mPluginName);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPluginName = "Main";
		// Saved state takes precedence over the arguments; with neither, or with no key, the name
		// stays "Main".
		Bundle args = savedInstanceState;
		if(args == null ) {
			args = getArguments();
		}
		if(args != null ) {
			mPluginName = args.getString(PLUGIN_NAME_KEY, mPluginName);
		}
	}
	
	/**
	 * Casts the activity on first use and caches it; a host that does not implement the interface
	 * throws ClassCastException here, which the callers below catch and log.
	 */
	PluginSelectedListener  getListener() {
		if (mListener == null) {
			mListener = (PluginSelectedListener) getActivity();
		}
		return mListener;
	}
	
	String getPluginConfigKey() {
		return mPluginName;
	}
	
	/**
	 * Static form for code that has an activity but no fragment instance.
	 */
	public static void notifyViewing(Activity activity, String pluginConfigKey, boolean viewing) {
		try {
			PluginSelectedListener listener = (PluginSelectedListener) activity;
			listener.viewingPlugin(pluginConfigKey, viewing);
		} catch (ClassCastException cce) {
			Log.e("RxLogFollowerNotifiy","Containing activity must implement " + PluginSelectedListener.class);
		}
	}
	
	public void notifyViewing(boolean viewing){
		try {
			getListener().viewingPlugin(getPluginConfigKey(), viewing);
		} catch (ClassCastException cce) {
			Log.e(getClass().getName(),"Containing activity must implement " + PluginSelectedListener.class);
		}
	}
	
	public void requestConfigChange(Bundle config) {
		try {
			// The false flag is passed unchanged to pluginConfigChangeRequest.
			getListener().pluginConfigChangeRequest(getPluginConfigKey(), config, false);
		} catch (ClassCastException cce) {
			Log.e(getClass().getName(),"Containing activity must implement " + PluginSelectedListener.class);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		notifyViewing(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		notifyViewing(true);
	}
}
