package com.symbol.rxlogger.ui;

import android.app.Fragment;
import android.os.Bundle;

/*
 * Provides communications mechanisms between the main activity and
 * the fragments that implement view plug ins.
 */
public interface PluginSelectedListener {

	/**
	 * Configuration keys, one for each plugin; the driver is given one of these as the plugin
	 * name.
	 */
	static final String MAIN_CONFIG_KEY = "Main";
	static final String SNAPSHOT_CONFIG_KEY = "SnapshotPlugin";
	static final String LOGCAT_CONFIG_KEY = "LogCatPlugin";
	static final String KLOGGER_CONFIG_KEY = "KernelLogPlugin";
	static final String TCPDUMP_CONFIG_KEY = "TCPDumpPlugin";
	
	/**
	 * Plugin ids are distinct small integers starting at 1. They are declared in a different order
	 * from their values.
	 */
	static final int TCPDUMP_PLUGIN = 5;
	static final int LOGCAT_PLUGIN = 3;
	static final int SNAPSHOT_PLUGIN = 2;
	static final int KLOGGER_PLUGIN = 4;
	static final int MAIN_PLUGIN = 1;

	/*
	 * Inform the driver that a fragment has been shown or hidden.
	 */
	public boolean pluginSelected(Fragment f, boolean viewing);

	/*
	 * Inform the driver that this plugin wants to change its
	 * configuration, given in the Bundle. If "viewing" is true,
	 * the plugin is currently viewable.
	 * If this routine returns false, the request was rejected.
	 */
	public boolean pluginConfigChangeRequest(String pluginName,
			Bundle config, boolean viewing);

	/*
	 * Inform the driver that a particular plugin is being viewed
	 * or hidden.
	 */
	public void viewingPlugin(String myPluginName, boolean viewing);

}
