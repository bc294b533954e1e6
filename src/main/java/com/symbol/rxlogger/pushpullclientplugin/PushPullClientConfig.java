/*
 * Turns a plugin configuration Bundle into typed push and pull settings for the FTP client and
 * pull runner, filling any missing value from a default. The constructor reads each key, falls
 * back to its default and normalizes every directory to end in a slash; GetDefaultBundle builds
 * the matching Bundle of defaults plus an ordered key list under CONFIG_KEY_SET. Getters then
 * expose the stored values unchanged.
 */
package com.symbol.rxlogger.pushpullclientplugin;

import android.os.Bundle;

import com.symbol.rxlogger.main.Utility;
import com.symbol.rxlogger.plugininterface.RxLoggerPluginInterface;

import java.util.ArrayList;

public class PushPullClientConfig {

	/**
	 * Intervals are in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000 here and 10,800,000 for pull,
	 * both well inside int range.
	 */
	private static final int DEFAULT_PUSH_INTERVAL = 2 * 60 * 60 * 1000; // 2 hours
	private static final int DEFAULT_PULL_INTERVAL = 3 * 60 * 60 * 1000; // 3 hours
	private static final String DEFAULT_WAKE_TIME = "00:00:00";	// Midnight
	/**
	 * The local default directories are built from Utility.getStoragePath() once, when the class
	 * is initialized, so they reflect the storage path at that moment.
	 */
	private static final String DEFAULT_LOCAL_PULL_DIR = Utility.getStoragePath().getPath() + "/RxLogger/config/";
	private static final boolean DEFAULT_PUSH_ON_START = true;
	private static final String DEFAULT_REMOTE_PULL_DIR = "/PushPullClient/Pull/";
	private static final String DEFAULT_PUSH_DIR = Utility.getStoragePath().getPath() + "/RxLogger/";
	private static final String DEFAULT_COPY_DIR = Utility.getStoragePath().getPath() + "/RxLoggerPush/";
	private static final String DEFAULT_REMOTE_PUSH_DIR = "/PushPullClient/Push/";
	private static final String DEFAULT_HOSTNAME = "ftp.somewhere.com";
	private static final String DEFAULT_USERNAME = "username";
	private static final String DEFAULT_PASSWORD = "password";
	private static final String DEFAULT_REMOTE_PULL_FILE = "config.xml";
	private static final boolean DEFAULT_PUSH = true;
	private static final boolean DEFAULT_PULL = false;

	/**
	 * Key strings double as the labels stored in the Bundle and in the key list; a Bundle using a
	 * different spelling is read as missing and gets the default.
	 */
	private static final String PUSH_INTERVAL_KEY = "Push interval (msec)";
	private static final String PULL_INTERVAL_KEY = "Pull interval (msec)";
	private static final String WAKE_TIME_KEY = "Wakeup for push time";
	private static final String LOCAL_PULL_DIR_KEY = "Local pull directory";
	private static final String PUSH_ON_START_KEY = "Do push on start";
	private static final String REMOTE_PULL_DIR_KEY = "Remote pull directory";
	private static final String PUSH_DIR_KEY = "Local directory to push";
	private static final String COPY_DIR_KEY = "Temp files directory";
	private static final String REMOTE_PUSH_DIR_KEY = "Remote push directory";
	private static final String HOSTNAME_KEY = "Hostname";
	private static final String USERNAME_KEY = "Username";
	private static final String PASSWORD_KEY = "Password";
	private static final String REMOTE_PULL_FILENAME_KEY = "Remote pull filename";
	private static final String PUSH_KEY = "Enable push";
	private static final String PULL_KEY = "Enable pull";

	private String hostname;
	private String username;
	private String password;
	private String remote_pull_file;
	private String remote_pull_dir;
	private String local_pull_dir;
	private String push_dir;
	private String copy_dir;
	private String remote_push_dir;
	private int push_interval;
	private int pull_interval;
	private String wake_time;
	private boolean push_on_start;
	private boolean push;
	private boolean pull;

	/**
	 * Strings use getString and a null check, so an absent key gives the default, but an empty
	 * string is kept. Directory values then get a trailing slash so callers can append names
	 * directly: a remote pull dir of "/Pull" becomes "/Pull/", and PullRunner builds
	 * "/Pull/config.xml" from it.
	 */
	public PushPullClientConfig(Bundle bundle) {
		hostname = bundle.getString(HOSTNAME_KEY);
		if (hostname == null) hostname = DEFAULT_HOSTNAME;
		username = bundle.getString(USERNAME_KEY);
		if (username == null) username = DEFAULT_USERNAME;
		password = bundle.getString(PASSWORD_KEY);
		if (password == null) password = DEFAULT_PASSWORD;
		remote_pull_file = bundle.getString(REMOTE_PULL_FILENAME_KEY);
		if (remote_pull_file == null) remote_pull_file = DEFAULT_REMOTE_PULL_FILE;
		remote_pull_dir = bundle.getString(REMOTE_PULL_DIR_KEY);
		if (remote_pull_dir == null) remote_pull_dir = DEFAULT_REMOTE_PULL_DIR;
		// An empty string also fails endsWith, so it becomes "/" here.
		if (!remote_pull_dir.endsWith("/")) remote_pull_dir = remote_pull_dir.concat("/");
		local_pull_dir = bundle.getString(LOCAL_PULL_DIR_KEY);
		if (local_pull_dir == null) local_pull_dir = DEFAULT_LOCAL_PULL_DIR;
		if (!local_pull_dir.endsWith("/")) local_pull_dir = local_pull_dir.concat("/");
		push_dir = bundle.getString(PUSH_DIR_KEY);
		if (push_dir == null) push_dir = DEFAULT_PUSH_DIR;
		if (!push_dir.endsWith("/")) push_dir = push_dir.concat("/");
		copy_dir = bundle.getString(COPY_DIR_KEY);
		if (copy_dir == null) copy_dir = DEFAULT_COPY_DIR;
		if (!copy_dir.endsWith("/")) copy_dir = copy_dir.concat("/");
		remote_push_dir = bundle.getString(REMOTE_PUSH_DIR_KEY);
		if (remote_push_dir == null) remote_push_dir = DEFAULT_REMOTE_PUSH_DIR;
		if (!remote_push_dir.endsWith("/")) remote_push_dir = remote_push_dir.concat("/");
		// getInt and getBoolean return the given default when the key is absent or holds another
		// type.
		push_interval = bundle.getInt(PUSH_INTERVAL_KEY,DEFAULT_PUSH_INTERVAL);
		pull_interval = bundle.getInt(PULL_INTERVAL_KEY,DEFAULT_PULL_INTERVAL);
		wake_time = bundle.getString(WAKE_TIME_KEY);
		// The wake time is kept as any string, not parsed or checked against the HH:MM:SS form of
		// the default.
		if (wake_time == null) wake_time = DEFAULT_WAKE_TIME;
		push_on_start = bundle.getBoolean(PUSH_ON_START_KEY, DEFAULT_PUSH_ON_START);
		push = bundle.getBoolean(PUSH_KEY, DEFAULT_PUSH);
		pull = bundle.getBoolean(PULL_KEY, DEFAULT_PULL);
	}

	/**
	 * Puts each default under its key and records the key in configOrder in insertion order, push
	 * settings first, then pull ones, so whatever reads the CONFIG_KEY_SET list gets the keys in
	 * this order. Defaults match the constructor's fallbacks and all default directories already
	 * end in a slash, so passing this Bundle to the constructor yields the same values as an empty
	 * Bundle.
	 */
	public static Bundle GetDefaultBundle() {
		Bundle bundle = new Bundle();
		ArrayList<String> configOrder = new ArrayList<String>();

		configOrder.add(HOSTNAME_KEY);
		bundle.putString(HOSTNAME_KEY, DEFAULT_HOSTNAME);

		configOrder.add(USERNAME_KEY);
		bundle.putString(USERNAME_KEY, DEFAULT_USERNAME);

		configOrder.add(PASSWORD_KEY);
		bundle.putString(PASSWORD_KEY, DEFAULT_PASSWORD);

		configOrder.add(PUSH_KEY);
		bundle.putBoolean(PUSH_KEY, DEFAULT_PUSH);

		configOrder.add(PUSH_INTERVAL_KEY);
		bundle.putInt(PUSH_INTERVAL_KEY, DEFAULT_PUSH_INTERVAL);

		configOrder.add(PUSH_DIR_KEY);
		bundle.putString(PUSH_DIR_KEY, DEFAULT_PUSH_DIR);

		configOrder.add(COPY_DIR_KEY);
		bundle.putString(COPY_DIR_KEY, DEFAULT_COPY_DIR);

		configOrder.add(REMOTE_PUSH_DIR_KEY);
		bundle.putString(REMOTE_PUSH_DIR_KEY, DEFAULT_REMOTE_PUSH_DIR);

		configOrder.add(WAKE_TIME_KEY);
		bundle.putString(WAKE_TIME_KEY,DEFAULT_WAKE_TIME);

		configOrder.add(PUSH_ON_START_KEY);
		bundle.putBoolean(PUSH_ON_START_KEY, DEFAULT_PUSH_ON_START);

		configOrder.add(PULL_KEY);
		bundle.putBoolean(PULL_KEY, DEFAULT_PULL);

		configOrder.add(PULL_INTERVAL_KEY);
		bundle.putInt(PULL_INTERVAL_KEY,DEFAULT_PULL_INTERVAL);

		configOrder.add(REMOTE_PULL_DIR_KEY);
		bundle.putString(REMOTE_PULL_DIR_KEY,DEFAULT_REMOTE_PULL_DIR);

		configOrder.add(REMOTE_PULL_FILENAME_KEY);
		bundle.putString(REMOTE_PULL_FILENAME_KEY, DEFAULT_REMOTE_PULL_FILE);

		configOrder.add(LOCAL_PULL_DIR_KEY);
		bundle.putString(LOCAL_PULL_DIR_KEY,DEFAULT_LOCAL_PULL_DIR);

		// The list names all 15 settings above; unlike the list RxLoggerPluginService starts with
		// in onCreate, it holds no PLUGIN_ENABLED_KEY entry.
		bundle.putStringArrayList(RxLoggerPluginInterface.CONFIG_KEY_SET, configOrder);

		return bundle;
	}

	/**
	 * Getters return the values fixed in the constructor; directory getters always end in "/".
	 */
	public String getHostname() { return hostname; }
	public String getUsername() { return username; }
	public String getPassword() { return password; }
	public String getRemotePullFile() { return remote_pull_file; }
	public String getRemotePullDir() { return remote_pull_dir; }
	public String getLocalPullDir() { return local_pull_dir; }
	public String getPushDir() { return push_dir; }
	public String getCopyDir() { return copy_dir; }
	public String getRemotePushDir() { return remote_push_dir; }
	public int getPushInterval() { return push_interval; }
	public int getPullInterval() { return pull_interval; }
	public String getWakeTime() { return wake_time; }
	public boolean getPushOnStart() { return push_on_start; }
	public boolean getPush() { return push; }
	public boolean getPull() { return pull; }
}
