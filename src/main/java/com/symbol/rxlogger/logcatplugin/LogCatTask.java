/*
 * Captures Android logcat output into rotating text files on a dedicated worker thread. The
 * constructor may bind a privileged command-runner service. run() prepares a Looper, builds a file
 * handler for each enabled buffer and signals readiness through the lock object. It then waits up
 * to ten seconds for the bind, kills any leftover logcat, and starts one logcat per buffer, either
 * as a local process or through the proxy. The handler then drains each reader into its file on a
 * repeating delayed message until the looper quits, after which files, processes and readers are
 * closed.
 */
package com.symbol.rxlogger.logcatplugin;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;
import com.symbol.rxlogger.main.LogFileHandler;
import com.symbol.rxlogger.main.ProxyRunnerReader;
import com.symbol.rxlogger.main.Utility;
import com.symbol.rxlogger.plugininterface.RxLoggerPluginService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import android.text.TextUtils;

/**
 * Owns the Looper created in run(); the Write* methods are meant to run on that thread via
 * MonitorHandler, so the static readers are read from one thread.
 */
public class LogCatTask extends Thread {
	public static final String TAG = "LogCatTask";
	
	/**
	 * Built once at class load from Utility.getStoragePath(); used only when the config has no
	 * LOG_PATH entry.
	 */
	public static final String DEFAULT_LOG_PATH = Utility.getStoragePath().getPath()+"/RxLogger/";
	public static final String DEFAULT_MAINLOG_FILENAME = "Main";
	public static final String DEFAULT_EVENTLOG_FILENAME = "Event";
	public static final String DEFAULT_RADIOLOG_FILENAME = "Radio";
	public static final String DEFAULT_SYSTEMLOG_FILENAME = "System";
	public static final String DEFAULT_COMBINEDLOG_FILENAME = "Combined";
	/**
	 * An empty filter; proxyFilter() also returns this whenever a configured filter is blank or
	 * rejected.
	 */
	public static final String DEFAULT_FILTER = "";
	public static final Boolean DEFAULT_LOG_MAIN = true;
	public static final Boolean DEFAULT_LOG_EVENTS = true;
	public static final Boolean DEFAULT_LOG_RADIO = true;
	public static final Boolean DEFAULT_LOG_SYSTEM = true;
	public static final Boolean DEFAULT_LOG_COMBINED = false;
	
	public static final Boolean DEFAULT_LOG_COMBINED_MAIN = false;
	public static final Boolean DEFAULT_LOG_COMBINED_EVENT = false;
	public static final Boolean DEFAULT_LOG_COMBINED_RADIO = false;
	public static final Boolean DEFAULT_LOG_COMBINED_SYSTEM = false;
	
	/**
	 * Milliseconds; used both as the delay between drains of a buffer and as the time cap on a
	 * single drain.
	 */
	public static final int DEFAULT_LOG_INTERVAL = 30000;
	/**
	 * Passed as the last LogFileHandler argument when the config has no size key for that buffer.
	 */
	public static final int DEFAULT_LOG_SIZE = 512;
	
	/**
	 * These strings are the Bundle keys read from mPluginService.getConfig() in run().
	 */
	public static final String LOG_MAIN = "Enable main logcat";
	public static final String LOG_EVENTS = "Enable event logcat";
	public static final String LOG_RADIO = "Enable radio logcat";
	public static final String LOG_SYSTEM = "Enable system logcat";
	public static final String LOG_COMBINED = "Enable combined logcat";
	public static final String LOG_PATH = "Log path";
	public static final String MAINLOG_FILENAME = "Main log filename";
	public static final String RADIOLOG_FILENAME = "Radio log filename";
	public static final String EVENTLOG_FILENAME = "Event log filename";
	public static final String SYSTEMLOG_FILENAME = "System log filename";
	public static final String COMBINEDLOG_FILENAME = "Combined log filename";
	public static final String MAIN_FILTER = "Main log filter";
	public static final String EVENT_FILTER = "Event log filter";
	public static final String RADIO_FILTER = "Radio log filter";
	public static final String SYSTEM_FILTER = "System log filter";
	public static final String COMBINED_FILTER = "Combined log filter";
	
	public static final String MAIN_LOG_INTERVAL = "Main log interval (msec)";
	public static final String EVENT_LOG_INTERVAL = "Event log interval (msec)";
	public static final String RADIO_LOG_INTERVAL = "Radio log interval (msec)";
	public static final String SYSTEM_LOG_INTERVAL = "System log interval (msec)";
	public static final String COMBINED_LOG_INTERVAL = "Combined log interval (msec)";
	
	public static final String MAIN_LOG_SIZE = "Max main log size (KB)";
	public static final String EVENT_LOG_SIZE = "Max event log size (KB)";
	public static final String RADIO_LOG_SIZE = "Max radio log size (KB)";
	public static final String SYSTEM_LOG_SIZE = "Max system log size (KB)";
	public static final String COMBINED_LOG_SIZE = "Max combined log size (KB)";
	
	public static final String MAIN_LOG_COUNT = "Main log file count";
	public static final String EVENT_LOG_COUNT = "Event log file count";
	public static final String RADIO_LOG_COUNT = "Radio log file count";
	public static final String SYSTEM_LOG_COUNT = "System log file count";
	public static final String COMBINED_LOG_COUNT = "Combined log file count";
	
	/**
	 * Each of these decides whether a "-b" option for that buffer is added to the combined logcat
	 * command.
	 */
	public static final String LOG_COMBINED_MAIN = "Enable main buffer";
	public static final String LOG_COMBINED_EVENT = "Enable event buffer";
	public static final String LOG_COMBINED_RADIO = "Enable radio buffer";
	public static final String LOG_COMBINED_SYSTEM = "Enable system buffer";
	
	/**
	 * Bundle key whose string value a PUSH_EVENT message carries; the handler only logs it.
	 */
	public static final String EVENT_MSG_KEY = "EventMsg";
	
	/**
	 * Character cap on one drain: once the builder passes 1048576 chars, the Write* loop stops and
	 * publishes what it has.
	 */
	public static final int DEFAULT_BUFFER_MAX = 1048576;
	
	/**
	 * One whitespace-free filter spec with an optional ":X" priority letter. The first character
	 * may not be a hyphen, colon, whitespace or any of ; & | < > ( ) $ ` ' " \. Later characters
	 * may include a hyphen. So "ActivityManager:I" and "*:S" match, while "-d", "tag;ls" and
	 * "tag:Q" do not.
	 */
	private static final Pattern LOGCAT_FILTER_SPEC =
			Pattern.compile("[^\\s:\\-;&|<>()$`'\"\\\\][^\\s:;&|<>()$`'\"\\\\]*(:[VDIWEFSvdiwefs])?");
	
	/**
	 * Message.what codes handled by MonitorHandler; each WRITE_* code reschedules itself after its
	 * interval.
	 */
	public static final int WRITE_MAIN =0;
	public static final int WRITE_RADIO = 1;
	public static final int WRITE_EVENTS = 2;
	public static final int WRITE_SYSTEM = 3;
	public static final int WRITE_COMBINED = 4;
	public static final int PUSH_EVENT = 5;
	public static final int STOP = 6;
	
	/**
	 * Created in run() on the worker thread, so it stays null until that thread has started.
	 */
	private MonitorHandler mHandler = null;
	/**
	 * Set under mLockObject once the handler and file handlers exist; callers wait on
	 * getLockObject() until isHandlerReady() is true.
	 */
	private Boolean mHandlerReady = false;
	private Object mLockObject = new Object();
	/**
	 * Each stays null unless its buffer is enabled in the config; the matching reader is then also
	 * left null, so the Write* method does nothing.
	 */
	private LogFileHandler mainlog = null;
	private LogFileHandler radiolog = null;
	private LogFileHandler eventlog = null;
	private LogFileHandler systemlog = null;
	private LogFileHandler combinedlog = null;
	
	private RxLoggerPluginService mPluginService = null;
	/**
	 * Non-null only after the bound service answered the "ls" probe with a result other than -1;
	 * run() uses this to choose between local processes and the proxy.
	 */
	private IPrivilegedCommandRunner mProxyRunner = null;
	/**
	 * Holds the return value of bindService; only when true does run() wait for the connection
	 * callback.
	 */
	private boolean mBindPending = false;
	private boolean mBindCompleted = false;
	/**
	 * Guards mBindCompleted and carries the notify from onServiceConnected to the timed wait in
	 * run().
	 */
	private Object mProxyBoundLockObj = new Object();
	
	/**
	 * Static, so they are shared across every LogCatTask instance and survive between runs until
	 * close() destroys them.
	 */
	private static Process logcat_main = null;
	private static Process logcat_radio = null;
	private static Process logcat_events = null;
	private static Process logcat_system = null;
	private static Process logcat_combined = null;
	/**
	 * Command ids returned by mProxyRunner.execute; -1 means none is running, and close() passes
	 * any other value to mProxyRunner.exit.
	 */
	private static int logcat_main_pid = -1;
	private static int logcat_radio_pid = -1;
	private static int logcat_events_pid = -1;
	private static int logcat_system_pid = -1;
	private static int logcat_combined_pid = -1;
	/**
	 * Each wraps either a local process's stdout or a ProxyRunnerReader; null means that buffer is
	 * not being captured.
	 */
	private static BufferedReader main_reader = null;
	private static BufferedReader radio_reader = null;
	private static BufferedReader events_reader = null;
	private static BufferedReader system_reader = null;
	private static BufferedReader combined_reader = null;

	/**
	 * Checks that the proxy really works before keeping it, then always marks the bind as
	 * completed. That lets run() stop waiting whether or not the proxy can be used.
	 */
	private ServiceConnection mProxyRunnerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
	        
	        mProxyRunner = IPrivilegedCommandRunner.Stub.asInterface(service);
	        if (mProxyRunner != null) 
			{
	        	try {
	        		// A throwaway "ls" probe; a result of -1 is taken as the service being unable
	        		// to run commands.
	        		int result = mProxyRunner.execute("ls");
	        		if (result == -1)
	        		{
	        			mProxyRunner = null;
	        			mPluginService.unbindService(mProxyRunnerConnection);
	        			Log.d(TAG,"ProxyRunner not supported, unbinding");
	        		}
	        		else
	        		{
	        			// Releases the probe command, waiting up to 1000 for it, since only its
	        			// success mattered.
	        			mProxyRunner.exit(result, 1000);
	        			Log.d(TAG,"INFO: mProxyRunner connected");
	        		}
	        	} catch (RemoteException e) {
	        		mProxyRunner = null;
	        		mPluginService.unbindService(mProxyRunnerConnection);
	        	}	        	
	        }
	        // Reached on every connect path, including the failed ones, so the timed wait in run()
	        // ends early instead of after ten seconds.
	        synchronized(mProxyBoundLockObj)
	        {
	        	mBindCompleted = true;
	        	mProxyBoundLockObj.notify();
	        }
	    }

		// Clearing the runner makes later close() calls skip the proxy exit steps and the
		// root-only kill branch.
		public void onServiceDisconnected(ComponentName className) {
			mProxyRunner = null;
			mBindCompleted = false;
			Log.d(TAG, className.getClassName() + ":onServiceDisconnected");
		}
	};
	
	/**
	 * Only a package outside the system image tries the proxy. When installed in the system image,
	 * logcat is always started locally.
	 */
	public LogCatTask(RxLoggerPluginService service)
	{
		if (!service.SystemInstalled())
		{
			Log.i(TAG,"This package was not installed in the system image, trying the proxy service...");
			try
			{
				// bindService returns at once; the connection arrives later through
				// mProxyRunnerConnection, and run() waits for it.
				mBindPending = service.bindService(
						               new Intent(IPrivilegedCommandRunner.class.getName()),
						               mProxyRunnerConnection,
						               Context.BIND_AUTO_CREATE);
			}    
			catch (Exception e)
			{
				Log.w(TAG,"Could not bind to proxy service: "+e.getMessage());
				// If bindService threw, mBindPending stays false, so run() does not wait and goes
				// straight to local logcat processes.
				service.unbindService(mProxyRunnerConnection);
			}
		}
		else
		{
			Log.d(TAG,"This package was installed in the system image.");
		}
		mPluginService = service;
	}
	
	/**
	 * Must run on its own thread via start(), because Looper.loop() below blocks until
	 * requestStop() or a STOP message quits it.
	 */
	public void run()
	{
		Log.d(TAG, "Worker thread starting");
		// Looper.prepare() has to come before MonitorHandler is built, since a Handler created
		// with no looper argument binds to the current thread's looper.
		Looper.prepare();
		mHandler = new MonitorHandler(this);
		String filename;
		String filepath;
		Bundle config = mPluginService.getConfig();
		// An interval of zero or less disables that buffer's periodic drain in handleMessage, even
		// when its file and reader exist.
		mHandler.set_main_interval(config.getInt(MAIN_LOG_INTERVAL, DEFAULT_LOG_INTERVAL));
		mHandler.set_event_interval(config.getInt(EVENT_LOG_INTERVAL,DEFAULT_LOG_INTERVAL));
		mHandler.set_radio_interval(config.getInt(RADIO_LOG_INTERVAL,DEFAULT_LOG_INTERVAL));
		mHandler.set_system_interval(config.getInt(SYSTEM_LOG_INTERVAL,DEFAULT_LOG_INTERVAL));
		mHandler.set_combined_interval(config.getInt(COMBINED_LOG_INTERVAL,DEFAULT_LOG_INTERVAL));
		
		Boolean log_main = config.getBoolean(LOG_MAIN, DEFAULT_LOG_MAIN);
		Boolean log_event = config.getBoolean(LOG_EVENTS, DEFAULT_LOG_EVENTS);
		Boolean log_radio = config.getBoolean(LOG_RADIO, DEFAULT_LOG_RADIO);
		Boolean log_system = config.getBoolean(LOG_SYSTEM, DEFAULT_LOG_SYSTEM);
		Boolean log_combined = config.getBoolean(LOG_COMBINED, DEFAULT_LOG_COMBINED);
		
		Boolean log_combined_main = config.getBoolean(LOG_COMBINED_MAIN, DEFAULT_LOG_COMBINED_MAIN);
		Boolean log_combined_event = config.getBoolean(LOG_COMBINED_EVENT, DEFAULT_LOG_COMBINED_EVENT);
		Boolean log_combined_radio = config.getBoolean(LOG_COMBINED_RADIO, DEFAULT_LOG_COMBINED_RADIO);
		Boolean log_combined_system = config.getBoolean(LOG_COMBINED_SYSTEM, DEFAULT_LOG_COMBINED_SYSTEM);

		// A path without a trailing slash gets one, so "/sdcard/logs" plus the "Main" default
		// becomes "/sdcard/logs/Main".
		String storage_dir = config.getString(LOG_PATH);
		if (storage_dir == null)
		{
			storage_dir = DEFAULT_LOG_PATH;
		}
		if (!storage_dir.endsWith("/"))
			storage_dir = storage_dir.concat("/");
		
		filename = config.getString(MAINLOG_FILENAME);
		if (filename == null)
			filename = DEFAULT_MAINLOG_FILENAME;
		filepath = storage_dir+filename;
		
		filename = config.getString(EVENTLOG_FILENAME);
		if (filename == null)
			filename = DEFAULT_EVENTLOG_FILENAME;
		String eventfile = storage_dir+filename;
		
		
		filename = config.getString(RADIOLOG_FILENAME);
		if (filename == null)
			filename = DEFAULT_RADIOLOG_FILENAME;
		String radiofile = storage_dir+filename;
		
		filename = config.getString(SYSTEMLOG_FILENAME);
		if (filename == null)
			filename = DEFAULT_SYSTEMLOG_FILENAME;
		String systemfile = storage_dir+filename;
		
		filename = config.getString(COMBINEDLOG_FILENAME);
		if (filename == null)
			filename = DEFAULT_COMBINEDLOG_FILENAME;
		String combinedfile = storage_dir+filename;
		
		// Arguments are base path, a null second value, the ".txt" extension, file count (default
		// 2) and size (default DEFAULT_LOG_SIZE), each read from its own config key.
		if (log_main)
		{
			mainlog = new LogFileHandler(filepath, 
					null,
					".txt",
					config.getInt(MAIN_LOG_COUNT, 2),
					config.getInt(MAIN_LOG_SIZE, DEFAULT_LOG_SIZE));
		}
		
		if (log_radio)
		{
			radiolog = new LogFileHandler(radiofile, 
					null,
					".txt",
					config.getInt(RADIO_LOG_COUNT, 2),
					config.getInt(RADIO_LOG_SIZE, DEFAULT_LOG_SIZE));
		}
		
		if (log_event)
		{
			eventlog = new LogFileHandler(eventfile, 
					null,
					".txt",
					config.getInt(EVENT_LOG_COUNT, 2),
					config.getInt(EVENT_LOG_SIZE, DEFAULT_LOG_SIZE));
		}
		
		if (log_system)
		{
			systemlog = new LogFileHandler(systemfile, 
					null,
					".txt",
					config.getInt(SYSTEM_LOG_COUNT, 2),
					config.getInt(SYSTEM_LOG_SIZE, DEFAULT_LOG_SIZE));
		}
		
		if (log_combined)
		{
			combinedlog = new LogFileHandler(combinedfile, 
					null,
					".txt",
					config.getInt(COMBINED_LOG_COUNT, 2),
					config.getInt(COMBINED_LOG_SIZE, DEFAULT_LOG_SIZE));
		}
		
		// Signals readiness before logcat is started, so callers may get the handler and queue
		// WRITE_* messages that run once Looper.loop() begins.
		synchronized (mLockObject)
		{
			mHandlerReady = true;
			mLockObject.notify();
		}
		try
		{
			Log.d(TAG, "Starting logcat...(bndn:"+mBindPending+" bndcmp:"+mBindCompleted );
			// Waits at most 10000 ms, once; if the callback has not arrived by then, mProxyRunner
			// is still null and local processes are used.
			if (mBindPending)
			{
				synchronized (mProxyBoundLockObj)
				{
					if (mBindCompleted == false)
					{
						try
						{
							mProxyBoundLockObj.wait(10000);
						}
						catch (InterruptedException e)
						{
							Log.d(TAG, "Wait for proxy bind interrupted");
						}
					}
				}
			}
			// Clears out any logcat left by an earlier run, including the static processes and
			// proxy ids, before new ones are started.
			close();
			if (mProxyRunner == null)
			{
				if (log_main)
				{
					String filter = config.getString(MAIN_FILTER);
					if (filter == null)
						filter = DEFAULT_FILTER;
					// stderr is merged into stdout, so logcat error text is also read through
					// main_reader and written to the log file. The filter goes in as one argument,
					// not passed through proxyFilter.
					logcat_main = new ProcessBuilder()
					.command("/system/bin/logcat", "-b", "main","-v","threadtime", filter)
					.redirectErrorStream(true)
					.start();
					main_reader = new BufferedReader(new InputStreamReader(logcat_main.getInputStream()));
				}
				if(log_radio)
				{
					String filter = config.getString(RADIO_FILTER);
					if (filter == null)
						filter = DEFAULT_FILTER;
					logcat_radio = new ProcessBuilder()
					.command("/system/bin/logcat", "-b", "radio","-v","threadtime",filter)
					.redirectErrorStream(true)
					.start();
					radio_reader = new BufferedReader(new InputStreamReader(logcat_radio.getInputStream()));
				}
				if (log_event)
				{
					String filter = config.getString(EVENT_FILTER);
					if (filter == null)
						filter = DEFAULT_FILTER;
					logcat_events = new ProcessBuilder()
					.command("/system/bin/logcat", "-b", "events","-v","threadtime", filter)
					.redirectErrorStream(true)
					.start();
					events_reader = new BufferedReader(new InputStreamReader(logcat_events.getInputStream()));
				}
				if (log_system)
				{
					String filter = config.getString(SYSTEM_FILTER);
					if (filter == null)
						filter = DEFAULT_FILTER;
					logcat_system = new ProcessBuilder()
					.command("/system/bin/logcat", "-b", "system","-v","threadtime", filter)
					.redirectErrorStream(true)
					.start();
					system_reader = new BufferedReader(new InputStreamReader(logcat_system.getInputStream()));
				}	
				if (log_combined)
				{
					String filter = config.getString(COMBINED_FILTER);
					if (filter == null)
						filter = DEFAULT_FILTER;
					// For example, with main and radio enabled the argument list is logcat -b main
					// -b radio -v threadtime <filter>. With none enabled there is no -b option at
					// all.
					List<String> CmdStringList = new ArrayList<String>();
					CmdStringList.add("/system/bin/logcat");
					if (log_combined_main)
					{
						CmdStringList.add("-b");
						CmdStringList.add("main");
					}
					if (log_combined_event)
					{
						CmdStringList.add("-b");
						CmdStringList.add("events");
					}
					if (log_combined_radio)
					{
						CmdStringList.add("-b");
						CmdStringList.add("radio");
					}
					if (log_combined_system)
					{
						CmdStringList.add("-b");
						CmdStringList.add("system");
					}
					CmdStringList.add("-v");
					CmdStringList.add("threadtime");
					CmdStringList.add(filter);
					logcat_combined = new ProcessBuilder()
					.command(CmdStringList)
					.redirectErrorStream(true)
					.start();
					combined_reader = new BufferedReader(new InputStreamReader(logcat_combined.getInputStream()));
				}	
			}
			else
			{
				if (log_main)
				{
					String filter = config.getString(MAIN_FILTER);
					if (filter == null)
						filter = DEFAULT_FILTER;
					// The proxy takes a single command string, so the filter goes through
					// proxyFilter first and only validated specs are appended.
					logcat_main_pid = mProxyRunner.execute("logcat -b main -v threadtime "+proxyFilter(filter));
					// When execute returns -1 the reader stays null, so WriteMain and close() skip
					// this buffer.
					if (logcat_main_pid != -1)
					{
						main_reader = new BufferedReader(new ProxyRunnerReader(mProxyRunner,logcat_main_pid));
					}
				}
				if(log_radio)
				{
					String filter = config.getString(RADIO_FILTER);
					if (filter == null)
						filter = DEFAULT_FILTER;
					logcat_radio_pid = mProxyRunner.execute("logcat -b radio -v threadtime "+proxyFilter(filter));
					if (logcat_radio_pid != -1)
					{
						radio_reader = new BufferedReader(new ProxyRunnerReader(mProxyRunner,logcat_radio_pid));
					}
				}
				if (log_event)
				{
					String filter = config.getString(EVENT_FILTER);
					if (filter == null)
						filter = DEFAULT_FILTER;
					logcat_events_pid = mProxyRunner.execute("logcat -b events -v threadtime "+proxyFilter(filter));
					if (logcat_events_pid != -1)
					{
						events_reader = new BufferedReader(new ProxyRunnerReader(mProxyRunner,logcat_events_pid));
					}
				}
				if (log_system)
				{
					String filter = config.getString(SYSTEM_FILTER);
					if (filter == null)
						filter = DEFAULT_FILTER;
					logcat_system_pid = mProxyRunner.execute("logcat -b system -v threadtime "+proxyFilter(filter));
					if (logcat_system_pid != -1)
					{
						system_reader = new BufferedReader(new ProxyRunnerReader(mProxyRunner,logcat_system_pid));
					}
				}
				if (log_combined)
				{
					String filter = config.getString(COMBINED_FILTER);
					if (filter == null)
						filter = DEFAULT_FILTER;
					// The same buffer selection as the local branch, but built as one
					// space-separated string that ends in the filtered specs.
					String CmdString = "logcat ";
					if (log_combined_main)
					{
						CmdString = CmdString + "-b main ";
					}
					if (log_combined_event)
					{
						CmdString = CmdString + "-b events ";
					}
					if (log_combined_radio)
					{
						CmdString = CmdString + "-b radio ";
					}
					if (log_combined_system)
					{
						CmdString = CmdString + "-b system ";
					}
					CmdString = CmdString + "-v threadtime "+proxyFilter(filter);
					logcat_combined_pid = mProxyRunner.execute(CmdString);
					if (logcat_combined_pid != -1)
					{
						combined_reader = new BufferedReader(new ProxyRunnerReader(mProxyRunner,logcat_combined_pid));
					}
				}	
			}
			// Blocks here while MonitorHandler processes messages; it returns only after the
			// looper is quit.
			Looper.loop();
		}
		catch (Exception e)
		{
			// Any failure while starting logcat ends the thread at this point, without entering
			// the loop.
			Log.e(TAG, "Exception executing logcat",e);
			e.printStackTrace();
			return;
		}
		// Runs after the looper quits, flushing and closing each file handler that was created.
		if (mainlog != null)
			mainlog.close();
		if (radiolog != null)
			radiolog.close();
		if (eventlog != null)
			eventlog.close();
		if (systemlog != null)
			systemlog.close();
		if (combinedlog != null)
			combinedlog.close();
		close();
	}
	
	/**
	 * Stops capture in three stages: destroys remembered local processes, exits remembered proxy
	 * commands, then kills any other logcat found by ps. Last, it closes the static readers.
	 */
	private void close()
	{
		
		// Kill logcat that we remember
		if (logcat_main != null)
		{
			logcat_main.destroy();
			logcat_main = null;
		}
		if (logcat_radio != null)
		{
			logcat_radio.destroy();
			logcat_radio = null;
		}
		if (logcat_events != null)
		{
			logcat_events.destroy();
			logcat_events = null;
		}
		if (logcat_system != null)
		{
			logcat_system.destroy();
			logcat_system = null;
		}
		if (logcat_combined != null)
		{
			logcat_combined.destroy();
			logcat_combined = null;
		}
		// A pid is reset to -1 only when exit() succeeds; on an exception it keeps its value for a
		// later close().
		if (logcat_main_pid != -1 && mProxyRunner != null)
		{
			try
			{
				mProxyRunner.exit(logcat_main_pid, 100);
				logcat_main_pid = -1;
			}
			catch (Exception e) {};
		}
		if (logcat_radio_pid != -1 && mProxyRunner != null)
		{
			try
			{
				mProxyRunner.exit(logcat_radio_pid, 100);
				logcat_radio_pid = -1;
			}
			catch (Exception e) {};
		}
		if (logcat_events_pid != -1 && mProxyRunner != null)
		{
			try
			{
				mProxyRunner.exit(logcat_events_pid, 100);
				logcat_events_pid = -1;
			}
			catch (Exception e) {};
		}
		if (logcat_system_pid != -1 && mProxyRunner != null)
		{
			try
			{
				mProxyRunner.exit(logcat_system_pid, 100);
				logcat_system_pid = -1;
			}
			catch (Exception e) {};
		}
		if (logcat_combined_pid != -1 && mProxyRunner != null)
		{
			try
			{
				mProxyRunner.exit(logcat_combined_pid, 100);
				logcat_combined_pid = -1;
			}
			catch (Exception e) {};
		}
		// Kill any other logcat instances still running
		BufferedReader reader = null;
		Process process = null;
		try
		{
			// waitFor() runs before the output is read, so the listing is complete when parsing
			// starts.
			process = Runtime.getRuntime().exec("ps logcat");
			process.waitFor();
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// First line is the ps header
			String line = reader.readLine();
			while ((line = reader.readLine()) != null)
			{
				// Splits on runs of spaces: toks[0] is the owning user and toks[1] the PID.
				String[] toks = line.split("  *");
				if (mProxyRunner != null)
				{
					try
					{
						// With the proxy, only rows whose user column is "root" are killed, using
						// "kill -9" through the runner.
						if (toks[0].contentEquals("root"))
						{
							Log.d(TAG, "Killing logcat");
							int proc = mProxyRunner.execute("kill -9 "+toks[1]); 
							mProxyRunner.exit(proc, 1000);
						}
					}
					catch (Exception e)
					{
						Log.d(TAG, "Exception killing logcat");
					}
				}
				else
				{
					// Without the proxy, every listed logcat is passed to killProcess, with no
					// check on the owning user.
					android.os.Process.killProcess(Integer.parseInt(toks[1]));
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				} catch (Exception e){};
			}
			if (process != null)
			{
				process.destroy();
			}
		}
		// Readers are closed after the processes are gone; each is reset to null only when close()
		// succeeds.
		if (main_reader != null)
		{
			try
			{
				main_reader.close();
				main_reader = null;
			} catch (Exception e){};
		}
		if (radio_reader != null)
		{
			try
			{
				radio_reader.close();
				radio_reader = null;
			} catch (Exception e){};
		}
		if (system_reader != null)
		{
			try
			{
				system_reader.close();
				system_reader = null;
			} catch (Exception e){};
		}
		if (events_reader != null)
		{
			try
			{
				events_reader.close();
				events_reader = null;
			} catch (Exception e){};
		}
		if (combined_reader != null)
		{
			try
			{
				combined_reader.close();
				combined_reader = null;
			} catch (Exception e){};
		}
	}
	
	/**
	 * Turns a configured filter into a string that is safe to append to the proxy command line.
	 * Blank input returns DEFAULT_FILTER. Any invalid spec rejects the whole filter, not just that
	 * spec.
	 */
	private static String proxyFilter(String filter)
	{
		String trimmed = filter.trim();
		if (trimmed.length() == 0)
			return DEFAULT_FILTER;
		// For example, "  Tag1:W   Tag2:E " becomes ["Tag1:W", "Tag2:E"], later joined as "Tag1:W
		// Tag2:E".
		String[] specs = trimmed.split("\\s+");
		for (String spec : specs)
		{
			if (!LOGCAT_FILTER_SPEC.matcher(spec).matches())
			{
				Log.w(TAG, "Ignoring invalid logcat filter: "+filter);
				return DEFAULT_FILTER;
			}
		}
		// Rejoins with single spaces, so extra whitespace in the config is normalised.
		return TextUtils.join(" ", specs);
	}
	
	/**
	 * Null until run() has created the handler; check isHandlerReady() first.
	 */
	public Handler getHandler()
	{
		return mHandler;
	}
	
	/**
	 * Quits the worker's looper from any thread; mHandler must already exist, so call this only
	 * after readiness is signalled.
	 */
	public void requestStop()
	{
		mHandler.getLooper().quit();
	}
	
	public Boolean isHandlerReady()
	{
		return mHandlerReady;
	}
	
	/**
	 * Callers synchronize on this object and wait() until isHandlerReady() is true; run() notifies
	 * it once set-up is done.
	 */
	public Object getLockObject()
	{
		return mLockObject;
	}
	
	/**
	 * Reads only lines that are already buffered, stopping when ready() is false, when more than
	 * interval ms have passed, or when the buffer passes DEFAULT_BUFFER_MAX. Whatever was
	 * gathered, even an empty string, goes to mainlog.publish.
	 */
	public void WriteMain(long interval)
	{
		if (main_reader != null)
		{
			long callTime = SystemClock.uptimeMillis();
			StringBuilder log = new StringBuilder();
			try
			{
				String data;
				// ready() keeps readLine from blocking on an idle logcat, so the handler thread
				// returns promptly when no data is waiting.
				while (main_reader.ready() && ((data = main_reader.readLine()) != null))
				{
					log.append(data+"\r\n");
					long currentTime = SystemClock.uptimeMillis();
					// With the default 30000 ms, a busy buffer is cut off after about 30 s of
					// reading and the rest is left for the next drain.
					if ((currentTime - callTime) > interval)
					{
						Log.d(TAG, "Time interval reached, flushing main");
						break;
					}
					if (log.length() > DEFAULT_BUFFER_MAX)
					{
						Log.d(TAG, "Buffer max reached, flushing main");
						break;
					}
				}
				// Lines are joined with "\r\n", so the file gets CRLF line endings whatever the
				// reader stripped.
				mainlog.publish(log.toString());
			}
			catch (IOException e)
			{
				Log.e(TAG,"Error writing main logcat",e);
			}
			catch (Exception e)
			{
				Log.e(TAG,"Error writing main logcat",e);
			}
		}
	}
	
	/**
	 * Same drain-and-publish steps as WriteMain, applied to radio_reader and radiolog.
	 */
	public void WriteRadio(long interval)
	{
		if (radio_reader != null)
		{
			long callTime = SystemClock.uptimeMillis();
			StringBuilder log = new StringBuilder();
			try
			{
				String data;
				while (radio_reader.ready() && ((data = radio_reader.readLine()) != null))
				{
					log.append(data+"\r\n");
					long currentTime = SystemClock.uptimeMillis();
					if ((currentTime - callTime) > interval)
					{
						Log.d(TAG, "Time interval reached, flushing radio");
						break;
					}
					if (log.length() > DEFAULT_BUFFER_MAX)
					{
						Log.d(TAG, "Buffer max reached, flushing radio");
						break;
					}
				}
				radiolog.publish(log.toString());
			}
			catch (IOException e)
			{
				Log.e(TAG,"Error writing event logcat ",e);
			}
			catch (Exception e)
			{
				Log.e(TAG,"Error writing radio logcat",e);
			}
		}
	}
	
	/**
	 * Same drain-and-publish steps as WriteMain, applied to events_reader and eventlog.
	 */
	public void WriteEvents(long interval)
	{
		if (events_reader != null)
		{
			long callTime = SystemClock.uptimeMillis();
			StringBuilder log = new StringBuilder();
			try
			{
				String data;
				while (events_reader.ready() && ((data = events_reader.readLine()) != null))
				{
					log.append(data+"\r\n");
					long currentTime = SystemClock.uptimeMillis();
					if ((currentTime - callTime) > interval)
					{
						Log.d(TAG, "Time interval reached, flushing events");
						break;
					}
					if (log.length() > DEFAULT_BUFFER_MAX)
					{
						Log.d(TAG, "Buffer max reached, flushing events");
						break;
					}
				}
				eventlog.publish(log.toString());
			}
			catch (IOException e)
			{
				Log.e(TAG,"Error writing event logcat",e);
			}
			catch (Exception e)
			{
				Log.e(TAG,"Error writing event logcat",e);
			}
		}
	}
	
	/**
	 * Same drain-and-publish steps as WriteMain, applied to system_reader and systemlog.
	 */
	public void WriteSystem(long interval)
	{
		if (system_reader != null)
		{
			long callTime = SystemClock.uptimeMillis();
			StringBuilder log = new StringBuilder();
			try
			{
				String data;
				while (system_reader.ready() && ((data = system_reader.readLine()) != null))
				{
					log.append(data+"\r\n");
					long currentTime = SystemClock.uptimeMillis();
					if ((currentTime - callTime) > interval)
					{
						Log.d(TAG, "Time interval reached, flushing system");
						break;
					}
					if (log.length() > DEFAULT_BUFFER_MAX)
					{
						Log.d(TAG, "Buffer max reached, flushing system");
						break;
					}
				}
				systemlog.publish(log.toString());
			}
			catch (IOException e)
			{
				Log.e(TAG,"Error writing system logcat",e);
			}
			catch (Exception e)
			{
				Log.e(TAG,"Error writing system logcat",e);
			}
		}
	}
	
	/**
	 * Same drain-and-publish steps as WriteMain, applied to combined_reader and combinedlog.
	 */
	public void WriteCombined(long interval)
	{
		if (combined_reader != null)
		{
			long callTime = SystemClock.uptimeMillis();
			StringBuilder log = new StringBuilder();
			try
			{
				String data;
				while (combined_reader.ready() && ((data = combined_reader.readLine()) != null))
				{
					log.append(data+"\r\n");
					long currentTime = SystemClock.uptimeMillis();
					if ((currentTime - callTime) > interval)
					{
						Log.d(TAG, "Time interval reached, flushing combined");
						break;
					}
					if (log.length() > DEFAULT_BUFFER_MAX)
					{
						Log.d(TAG, "Buffer max reached, flushing combined");
						break;
					}
				}
				combinedlog.publish(log.toString());
			}
			catch (IOException e)
			{
				Log.e(TAG,"Error writing combined logcat",e);
			}
			catch (Exception e)
			{
				Log.e(TAG,"Error writing combined logcat",e);
			}
		}
	}
	
	/**
	 * Runs on the worker looper and turns each WRITE_* message into a self-repeating timer for one
	 * buffer.
	 */
	@SuppressLint("HandlerLeak")
	private static class MonitorHandler extends Handler
	{
		/**
		 * Holds the task only through a WeakReference; get() is called each time a write runs.
		 */
		private final WeakReference<LogCatTask> mMonitorTask;
		/**
		 * Set from config in run() before any message can arrive, since the readiness signal comes
		 * after the setters.
		 */
		private int main_interval = DEFAULT_LOG_INTERVAL;
		private int event_interval = DEFAULT_LOG_INTERVAL;
		private int radio_interval = DEFAULT_LOG_INTERVAL;
		private int system_interval = DEFAULT_LOG_INTERVAL;
		private int combined_interval = DEFAULT_LOG_INTERVAL;
		
		public MonitorHandler(LogCatTask logCat) 
		{
			mMonitorTask = new WeakReference<LogCatTask>(logCat);
		}
		
		public void set_main_interval(int interval)
		{
			this.main_interval = interval;
		}
		
		public void set_event_interval(int interval)
		{
			this.event_interval = interval;
		}
		
		public void set_radio_interval(int interval)
		{
			this.radio_interval = interval;
		}
		
		public void set_system_interval(int interval)
		{
			this.system_interval = interval;
		}
		
		public void set_combined_interval(int interval)
		{
			this.combined_interval = interval;
		}

		/**
		 * One external WRITE_* message starts a chain: each handling drains the buffer, then posts
		 * the same code again after its interval. STOP and requestStop() both end the loop in
		 * run().
		 */
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case WRITE_EVENTS:
					// A zero or negative interval drops the message without rescheduling, so that
					// buffer's chain stops.
					if (event_interval > 0)
					{
						// Obtained with no target; sendMessageDelayed sets this handler as the
						// target before queuing.
						Message writeDataMessage = Message.obtain(null, WRITE_EVENTS);
						mMonitorTask.get().WriteEvents(this.event_interval);
						// The delay is counted from after the drain, so with 30000 ms a drain that
						// takes 2 s puts about 32 s between drain starts.
						this.sendMessageDelayed(writeDataMessage, this.event_interval);
					}
					break;
				case WRITE_MAIN:
					if (main_interval > 0)
					{
						Message writeDataMessage = Message.obtain(null, WRITE_MAIN);
						mMonitorTask.get().WriteMain(this.main_interval);
						this.sendMessageDelayed(writeDataMessage, this.main_interval);
					}
					break;
				case WRITE_RADIO:
					if (radio_interval > 0)
					{
						Message writeDataMessage = Message.obtain(null, WRITE_RADIO);
						mMonitorTask.get().WriteRadio(this.radio_interval);
						this.sendMessageDelayed(writeDataMessage, this.radio_interval);
					}
					break;
				case WRITE_SYSTEM:
					if (system_interval > 0)
					{
						Message writeDataMessage = Message.obtain(null, WRITE_SYSTEM);
						mMonitorTask.get().WriteSystem(this.system_interval);
						this.sendMessageDelayed(writeDataMessage, this.system_interval);
					}
					break;
				case WRITE_COMBINED:
					if (combined_interval > 0)
					{
						Message writeDataMessage = Message.obtain(null, WRITE_COMBINED);
						mMonitorTask.get().WriteCombined(this.combined_interval);
						this.sendMessageDelayed(writeDataMessage, this.combined_interval);
					}
					break;
				// Only logs the string stored under EVENT_MSG_KEY; nothing is written to any log
				// file.
				case PUSH_EVENT:
					Log.d(TAG, "Got push event message: "+msg.getData().getString(EVENT_MSG_KEY));
					break;
				// Quits the looper, which makes Looper.loop() in run() return and starts the file
				// and process shutdown there.
				case STOP:
					Log.d(TAG, "STOP");
					getLooper().quit();
					break;
			}
		}
	}
}
