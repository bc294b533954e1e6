/*
 * Builds the UI's logger configuration from UI_config.xml, falling back to a byte copy of the main
 * config when the UI file is missing, empty or fails to parse, then shortening long log intervals
 * and writing them back. The constructor parses once into mBundleConfig and switches off each
 * "Enable Plugin" flag it finds. parse() returns that same bundle; unless stand-alone, it first
 * copies each plugin's enable flag from the lazily parsed main config and adds any plugin bundle
 * the UI file lacks.
 */
package com.symbol.rxlogger.ui.utils;

import android.os.Bundle;
import android.util.Log;

import com.symbol.rxlogger.main.RxLoggerService;
import com.symbol.rxlogger.main.XMLConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * UI copy of the logger configuration, kept in UI_config.xml next to the service config. If it is missing or invalid, the main config is copied
 * and UI specific log intervals are applied. Unless used as-is, plugin enable flags are merged from the main config on parse().
 */
public class UIConfig extends XMLConfig {
	public static final String TAG = "UIConfig";

	static final String DEFAULT_UI_FILENAME = "UI_config.xml";

	public static final int DEFAULT_LOG_INTERVAL_MS = 2000;
	public static final int DEFAULT_SNAPSHOT_LOG_INTERVAL_MS = 4000;

	/**
	 * Path to the UI config, in the same directory as the service config.
	 */
	String mUIConfigPath = UIConfig.getPath();
	String mMainConfigPath;
	Bundle mBundleConfig;
	public static String getPath() {
		return new File(RxLoggerService.CONFIG_PATH).getParent() + File.separator + DEFAULT_UI_FILENAME;
	}

	Bundle mMainConfig;

	boolean mUseUIConfigAsIs;

	public boolean isStandAlone() {
		return mUseUIConfigAsIs;
	}

	public UIConfig() {
		this(null);
		mUseUIConfigAsIs = true;
	}

	public UIConfig(String main_config_path) {
		super(getPath());
		mMainConfigPath = main_config_path;
		Log.d(TAG, "new UIconfig(" + mMainConfigPath + ") --> " + mUIConfigPath);
		if (mMainConfigPath == null) {
			mMainConfigPath = RxLoggerService.CONFIG_PATH;
			// just use what's in ui config as-is.
			mUseUIConfigAsIs = true;
		}
		// Calls the base parse, not the overriding one below, so nothing is merged from the main
		// config during construction.
		mBundleConfig = super.parse();

		if (!verifyConfig()) {
			Log.w(TAG, "ui cfg invalid - file exists:" + exists());
			// If the copy fails, the bundle parsed above is kept unchanged and no heuristics run.
			if (copyMainConfig()) {
				applyUIHeuristics();
			}
		}

		// always default off
		for (String id : mBundleConfig.keySet()) {
			Bundle pluginConfig = mBundleConfig.getBundle(id);
			// In stand-alone mode these false flags are what parse() later returns; otherwise
			// parse() overwrites them from the main config.
			if (pluginConfig.containsKey("Enable Plugin")) {
				pluginConfig.putBoolean("Enable Plugin", false);
			}
		}
	}

	/** Checks that the UI config was loaded, is not empty, exists on disk and parses */
	boolean verifyConfig() {
		Log.d(TAG, "validate configs:  empty?" + ((mBundleConfig != null) ? mBundleConfig.isEmpty() : "NULL"));
		// Short-circuit order means exists() and the parse check only run once the bundle is known
		// to be non-null and non-empty.
		return (mBundleConfig != null) && (!mBundleConfig.isEmpty()) && (exists()) && (parse(mBundleConfig));
	}

	void applyUIHeuristics() {
		Log.d(TAG, "Apply UI specific values");
		// Re-parsed because the file on disk now holds the copied main config.
		mBundleConfig = super.parse();
		boolean export_when_done = false;
		for (String key : mBundleConfig.keySet()) {
			Bundle b = mBundleConfig.getBundle(key);
			for (String s : b.keySet()) {
				// Matches any key containing "log interval" in any case. For example, 10000
				// becomes 4000 in SnapshotPlugin and 2000 elsewhere, 3000 in SnapshotPlugin
				// becomes 4000, and 1500 is left unchanged.
				if (s.toLowerCase().contains("log interval")) {
					int interval = b.getInt(s);
					if (interval > DEFAULT_LOG_INTERVAL_MS) {
						if (key.equals("SnapshotPlugin")) {
							b.putInt(s, DEFAULT_SNAPSHOT_LOG_INTERVAL_MS);
						}
						else {
							b.putInt(s, DEFAULT_LOG_INTERVAL_MS);
						}
						export_when_done = true;
					}
				}
			}
		}
		// The file is rewritten only when at least one interval changed.
		if (export_when_done) {
			Log.d(TAG, "Write out new config");
			export(mBundleConfig);
		}
	}

	public Bundle getMainConfig() {
		if (mMainConfig == null) {
			// Parsed once and cached, so later edits to the main file are not seen by this
			// instance.
			XMLConfig main = new XMLConfig(mMainConfigPath);
			mMainConfig = main.parse();
		}
		return mMainConfig;
	}

	@Override
	public Bundle parse() {
		Log.d(TAG, "parse(): cfg==null?" + (mBundleConfig == null) + " merge?" + (!mUseUIConfigAsIs));
		Bundle ui_cfg = mBundleConfig;
		if (!mUseUIConfigAsIs) {
			Bundle main = getMainConfig();
			String enabled = "Enable Plugin";
			for (String key : main.keySet()) {
				Bundle main_info = main.getBundle(key);
				Bundle ui_info = ui_cfg.getBundle(key);
				if (ui_info == null) {
					Log.w(TAG, "ui bundle has no:" + key);
					// take a copy of the main config's plugin settings and continue
					ui_info = new Bundle(main_info);
					ui_cfg.putBundle(key, ui_info);
				}
				// Bundle.getBoolean yields false when the main plugin has no such key.
				Boolean enable = main_info.getBoolean(enabled);
				if (key.equals("SnapshotPlugin")) {
					Log.i(TAG, "SnapshotPlugin is always off for UI");
					enable = false;
				}
				Log.i(TAG, "(re)assign:" + key + "|\"" + enabled + "\" " + ui_info.getBoolean(enabled) + "->" + enable);
				// The "Main" bundle keeps its own flag.
				if (!key.equals("Main")) {
					ui_info.putBoolean(enabled, enable);
				}
			}
		}
		return ui_cfg;
	}

	boolean copyMainConfig() {
		boolean ret = false;
		FileChannel src = null;
		FileChannel dest = null;
		try {
			File s = new File(mMainConfigPath);
			File d = new File(mUIConfigPath);
			Log.i(TAG, "Copying " + mMainConfigPath + "(r:" + s.canRead() + ") to " + mUIConfigPath + "(w:" + d.getParentFile().canWrite() + ")");
			FileInputStream in = new FileInputStream(s);
			src = in.getChannel();
			FileOutputStream out = new FileOutputStream(d);
			dest = out.getChannel();
			// Copies the whole source into the destination, which FileOutputStream has already
			// truncated; ret becomes true only if no exception is thrown.
			dest.transferFrom(src, 0, src.size());
			ret = true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException copying config file:" + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "IO Exception copying config file:" + e.getMessage());
		} finally {
			closeChannel(src);
			closeChannel(dest);
		}
		return ret;
	}

	void closeChannel(FileChannel ch) {
		if (ch != null) {
			try {
				ch.close();
			} catch (IOException ioex) {
				Log.e(TAG, "closing ch", ioex);
			}
		}
	}

	public boolean exists() {
		// Checks only the UI config path, not the main config.
		File f = new File(mUIConfigPath);
		return f.exists();
	}
}
