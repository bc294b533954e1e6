/*
 * Runs a bundled tcpdump binary as a packet capture plugin through a privileged command runner
 * service. pluginInit registers the capture settings and copies the binary from the app assets
 * into the app data directory unless it is already there. pluginStart binds to the runner, and if
 * the runner is not connected yet it sets mStartPending so that the connection callback later
 * calls doStart with the stored config. doStart works on its own thread: it stops any running
 * capture, makes the binary executable, builds the tcpdump command line from the config and
 * launches it, keeping the returned id in tcpdump_pid for pluginStop.
 */
package com.symbol.rxlogger.tcpdump;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;
import com.symbol.rxlogger.main.Utility;
import com.symbol.rxlogger.plugininterface.RxLoggerPluginService;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TcpdumpPlugin extends RxLoggerPluginService {
	public static final String TAG = "RxLoggerTcpdumpPlugin";
	public static final String PLUGIN_NAME= "TCP Dump";

	/**
	 * Each key below is a config name that is registered in pluginInit and read back from the
	 * start Bundle, and each DEFAULT_ value is its fallback.
	 */
	public static String LOG_BASE_PATH = "Log path";
	public static String DEFAULT_LOG_PATH  = Utility.getStoragePath()+"/RxLogger/";
	public static String LOG_BASE_FILENAME = "Base filename";
	public static String DEFAULT_BASE_FILENAME  = "capture.pcap";
	public static String FILE_COUNT = "Log file count";
	public static int DEFAULT_FILE_COUNT = 2;
	public static String FILE_SIZE = "Max file size (MB)";
	public static int DEFAULT_FILE_SIZE = 5;
	
	private static final String TCPDUMP = "tcpdump";

	private IPrivilegedCommandRunner mProxyRunner = null;
	private String mTcpdumpFileName = null;

	/**
	 * Set when pluginStart runs before the runner is connected; onServiceConnected clears it and
	 * performs the deferred start.
	 */
	private boolean mStartPending = false;
	
	/**
	 * Id returned by the runner for the launched capture; it stays -1 until a launch succeeds and
	 * is not reset by pluginStop.
	 */
	private int tcpdump_pid = -1;

	public void pluginInit() {
		addConfigBoolean("Enable Plugin", false);
		addConfigString(LOG_BASE_PATH, DEFAULT_LOG_PATH);
		addConfigString(LOG_BASE_FILENAME, DEFAULT_BASE_FILENAME);
		addConfigInt(FILE_COUNT, DEFAULT_FILE_COUNT);
		addConfigInt(FILE_SIZE, DEFAULT_FILE_SIZE);
		
		String appPath = null;
		try {
			PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
			appPath = packageInfo.applicationInfo.dataDir;
			Log.d(TAG, "App path is: " + appPath);			
		}
		catch(PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Error getting app path", e);			
		}

		if((appPath != null)&&(appPath.length() > 0)) {
			// Get the tcpdump binary.
			appPath = appPath + "/" + TCPDUMP ;

			mTcpdumpFileName = appPath;
			File tcpdumpFile = new File(mTcpdumpFileName);
			// Extraction happens only when the file is absent, so an existing binary is reused as
			// it is.
			if(!tcpdumpFile.exists()) {
				try {
					Log.d(TAG, "tcpdump not found, extracting...");
					InputStream is = getAssets().open(TCPDUMP);
					// The whole asset is read into one buffer sized from available() and written
					// out unchanged; any failure here is only logged.
					byte [] buffer = new byte[is.available()];
					new DataInputStream(is).readFully(buffer);
					is.close();

					FileOutputStream fos = new FileOutputStream(tcpdumpFile);
					fos.write(buffer);
					fos.close();
					
					Log.d(TAG, "Done extracting tcpdump");
				}

				catch(Exception e) {
					Log.e(TAG, "Error opening tcpdump asset", e);
				}
			}
			else {
				Log.d(TAG, "tcpdump already exists");
			}
		}
	}

	public void pluginStart(final Bundle config) {
		publishLogMessage("Tcpdump plugin starting");
		
		// bindService returns at once and the runner arrives later through mProxyRunnerConnection,
		// so the check below may still find it null and defer the start.
		if(mProxyRunner == null) {
			try {
				bindService(new Intent(IPrivilegedCommandRunner.class.getName()), mProxyRunnerConnection, Context.BIND_AUTO_CREATE);
			} catch(Exception e) {
				Log.d(TAG, "Could not bind to proxy service: "+e.getMessage());
				try {
					// After a failed bind the connection is released; IllegalArgumentException
					// means it was never registered.
					unbindService(mProxyRunnerConnection);
				} catch(IllegalArgumentException notBound) {
					Log.d(TAG, "Proxy service was not bound");
				}
			}
		}

		if(mProxyRunner != null) {
			doStart(config);
		}
		else {
			mStartPending = true;
			Log.d(TAG, "ProxyRunner() not connected yet!");
		}
	}

	private void doStart(final Bundle config) {
		if (mProxyRunner != null) {
			// The work runs on its own thread because it starts ps and waits for it, then makes
			// several runner calls in a row.
			Thread doStartThread = new Thread() {
				@Override
				public void run() {
					try {
						Log.d(TAG, "Starting TCPdump...");
												
						// Stopping first means only one tcpdump writes to the capture files.
						pluginStop();
												
						try {
							// The binary must be executable before it is launched below; this
							// chmod runs on every start, not only after extraction.
							int processID = mProxyRunner.execute("chmod 744 " + mTcpdumpFileName);
							mProxyRunner.exit(processID, 1000);
							
							// Create the path if needed.
							String path = config.getString(LOG_BASE_PATH);
							if((path == null)||(path.length() == 0)) {
								path = DEFAULT_LOG_PATH;
							}
							if(!path.endsWith("/")) {
								path = path.concat("/");
							}
							File filePath = new File(path);
							filePath.mkdirs();
							
							// Get the base file name.
							String filename = config.getString(LOG_BASE_FILENAME);
							if((filename == null)||(filename.length() == 0)) {
								filename = DEFAULT_BASE_FILENAME;
							}

							// With the defaults this builds <binary> -s 0 -Z root -w
							// '<storage>/RxLogger/capture.pcap' -C 5 -W 2, where -s 0 captures
							// whole packets, -C rotates the file after 5 million bytes and -W
							// keeps at most 2 files in a ring.
							String execute = mTcpdumpFileName
									+ " -s 0 "
									+ "-Z root "
									+ "-w " + shellQuote(path + filename)
									+ " -C "+config.getInt(FILE_SIZE, DEFAULT_FILE_SIZE)
									+ " -W "+config.getInt(FILE_COUNT, DEFAULT_FILE_COUNT);
							
							Log.d(TAG, "Executing: " + execute);
							tcpdump_pid = mProxyRunner.execute(execute);
						} catch (Exception e) {
							Log.e(TAG, "Error running tcp dump", e);
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};

			doStartThread.start();
		}
	}

	/**
	 * Wraps the value in single quotes for the shell and turns each embedded quote into '\'' so
	 * that, for example, it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public void pluginStop() {
		if(mProxyRunner != null) {
			Process p = null;
			BufferedReader is = null;
			try {
				// The first line of ps output is the column header, which is skipped below; the
				// second space-separated field of each remaining line is taken as the pid.
				p = Runtime.getRuntime().exec("ps tcpdump");
				p.waitFor();
				is = new BufferedReader(new InputStreamReader(p.getInputStream()));
				
				is.readLine();

				String line;
				while ((line = is.readLine()) != null) {
					String[] toks = line.split("  *");
					Log.d(TAG, "Killing pid: " + toks[1]);
					// Every listed tcpdump process receives SIGTERM through the runner, not only
					// the one this plugin started.
					mProxyRunner.execute("kill -15 " + toks[1]);
				}
				
				is.close();		
				p.destroy();	
			} catch(Exception e) {
				Log.e(TAG, "Exception stopping tcpdump", e);
			} finally {
				if(p != null) p.destroy();
				if(is != null) {
					try {
						is.close();
					} catch (Exception e2) {
					}
				}
			}
			
			// Wait for the process to end
			if(tcpdump_pid != -1) {
				try {
					// Any error while waiting on the launched id is ignored, so stop always runs
					// to the end.
					mProxyRunner.exit(tcpdump_pid, 100);
				} catch(Exception e) {					
				}
			}
		}
	}

	public void pluginDeinit() {
		if (mProxyRunner != null) {
			unbindService(mProxyRunnerConnection);
		}
	}

	private ServiceConnection mProxyRunnerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// A start requested before the connection existed is replayed here with getConfig()
			// instead of the Bundle that was passed to pluginStart.
			mProxyRunner = IPrivilegedCommandRunner.Stub.asInterface(service);
			
			Log.d(TAG, "INFO: mProxyRunner connected");
			if(mStartPending) {
				mStartPending = false;
				doStart(getConfig());				
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mProxyRunner = null;
		}
	};

	public String getPluginName() {
		return PLUGIN_NAME;
	}
}
