/*
 * Constants shared by plugins and the monitor service: intent actions, lifecycle and
 * config-request message codes, and Bundle keys.
 */
package com.symbol.rxlogger.plugininterface;

public class RxLoggerPluginInterface {
	public static final String RX_LOGGER_REGISTER_PLUGIN_ACTION = "com.symbol.rxlogger.intent.action.REGISTER_PLUGIN";
	public static final String RX_LOGGER_PICK_PLUGIN_ACTION = "com.symbol.rxlogger.intent.action.PICK_PLUGIN";

    // Plugin state
	public static final int PLUGIN_INIT = 1;
	public static final int PLUGIN_START = 2;
	public static final int PLUGIN_STOP = 3;
	public static final int PLUGIN_DEINIT = 4;

    // Messages
	public static final int PLUGIN_REQUEST_CONFIG = 5;
	/**
	 * Shares value 1 with PLUGIN_INIT; direction tells them apart, since plugins send this code to
	 * the monitor but receive PLUGIN_INIT from it.
	 */
	public static final int RX_LOGGER_WRITE_MSG = 1;

    // Bundle keys
	public static final String RX_LOGGER_EVENT_TYPE_KEY = "EVENT_TYPE";
	public static final String RX_LOGGER_EVENT_DETAILS_KEY = "EVENT_DETAILS";
	public static final String RX_LOGGER_SERVICE_HANDLER = "MonitorServiceHandler";
	public static final String PLUGIN_ENABLED_KEY = "Enable Plugin";
	/**
	 * Key under which the ordered list of config keys is stored.
	 */
	public static final String CONFIG_KEY_SET = "RX_LOGGER_CONFIG_KEYSET";
}
