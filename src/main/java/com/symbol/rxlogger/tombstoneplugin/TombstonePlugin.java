/*
 * Copies crash tombstone files from /data/tombstones into a configurable log directory each time
 * one is written. pluginStart binds to the privileged command runner, and when the connection
 * arrives tombstoneLogic uses runner commands to make the source directory exist and be readable,
 * then starts a FileObserver on it. Each close-after-write or move-in event adds the file name to
 * a list and restarts a debounce timer. When that timer fires, its task takes the collected names
 * and copies each file that is within the size limit, publishing a message for each copy.
 * pluginStop stops watching and releases the runner binding.
 */
package com.symbol.rxlogger.tombstoneplugin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;
import com.symbol.rxlogger.main.Utility;
import com.symbol.rxlogger.plugininterface.RxLoggerPluginService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This plugin is used to capture all tombstones and save it to sd card
 * Check for tombstone is done whenever a file in the tombstone directory
 * is closed after writing or moved into it.
 */

public class TombstonePlugin extends RxLoggerPluginService {
	public static final String TAG = "TombstonePlugin";
	public static final String PLUGIN_NAME = "TombstonePlugin";

	public static final String TOMBSTONE_LOG_SIZE = "Max file size (KB)";
	public static final String TOMBSTONE_LOG_DIR = "Log path";
	public static final String TOMBSTONE_DEFAULT_LOG_DIR = Utility.getStoragePath().getPath() + "/RxLogger/" + "tombstones/";

	/**
	 * Milliseconds without new events before a copy pass runs, so that a burst of events leads to
	 * a single pass.
	 */
	public static final int TOMBSTONE_DEBOUNCE_DELAY = 3000;
	/**
	 * The limit is in KB: the default 5120 KB is multiplied by 1024 where it is used, giving
	 * 5242880 bytes.
	 */
	public static final int TOMBSTONE_DEFAULT_LOG_SIZE = 1024 * 5;

	FileObserver mFileObserver = null;

	private IPrivilegedCommandRunner mProxyRunner = null;

	private ServiceConnection mProxyRunnerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mProxyRunner = IPrivilegedCommandRunner.Stub.asInterface(service);
			Log.d(TAG, "proxy runner connected");
			// wait4service returns at once here because mProxyRunner was just set, and
			// tombstoneLogic then runs directly inside this callback.
			tombstoneLogic(wait4service());

		}

		public void onServiceDisconnected(ComponentName className) {
			mProxyRunner = null;
		}
	};

	public void pluginInit() {
		addConfigString(TOMBSTONE_LOG_DIR, TOMBSTONE_DEFAULT_LOG_DIR);
		addConfigInt(TOMBSTONE_LOG_SIZE, TOMBSTONE_DEFAULT_LOG_SIZE);
	}

	public void pluginStart(final Bundle config) {
		publishLogMessage("Tombstone plugin starting");
		Log.d(TAG, "fetching the ProxyRunner !");

		// A failed bind stops the whole service instead of retrying.
		if (mProxyRunner == null) {
			if (!bindServices()) {
				Log.e(TAG, "Could not bind to the Privileged service!");
				stopSelf();
			}
		}
	}

	/**
	 * If serviceStatus is false the service stops itself; otherwise it prepares the directory and
	 * installs the observer, and it does not watch at all if the directory still does not exist
	 * after the retries.
	 */
	private void tombstoneLogic(boolean serviceStatus) {

		if (!serviceStatus) {
			Log.e(TAG, "Proxy Service Not Connected..Exiting Plugin");
			stopSelf();
		} else {
			// Only the parent directory of this path is watched; the file name itself is used just
			// for the size check below.
			String fileName = "/data/tombstones/tombstone.txt";
			final File tombstoneFile = new File(fileName);
			Log.d(TAG, "Tombstone path: " + tombstoneFile.getParent());
			Log.d(TAG, "Tombstone path file exist: before "
					+ tombstoneFile.getParentFile().exists());
			Log.d(TAG, "mProxyRunner is " + mProxyRunner);
			if (null != mProxyRunner) {
				// mkdir and chmod are attempted up to 5 times until the directory appears; a
				// RemoteException still counts as one attempt.
				if (!tombstoneFile.getParentFile().exists()) {
					int retry = 0;
					while (!(tombstoneFile.getParentFile().exists())
							&& retry < 5) {
						try {
							Log.d(TAG, "issuing the command mkdir "
									+ tombstoneFile.getParent());
							int cmdID = mProxyRunner.execute("mkdir "
									+ tombstoneFile.getParent());
							mProxyRunner.exit(cmdID, 1000);
							// o=rX gives other users read access, plus search access on
							// directories, so the files inside can be listed and opened.
							cmdID = mProxyRunner.execute("chmod -R o=rX "
									+ tombstoneFile.getParent());
							mProxyRunner.exit(cmdID, 1000);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						retry++;
					}

				}
			}
			Log.d(TAG, "Tombstone path file exist: after "
					+ tombstoneFile.getParentFile().exists());
			Log.d(TAG, "tombstoneFile.getParentFile().canRead: "
					+ tombstoneFile.getParentFile().canRead()
					+ "tombstoneFile.getParentFile().canWrite:"
					+ tombstoneFile.getParentFile().canWrite()
					+ "tombstoneFile.getParentFile().canExecute()"
					+ tombstoneFile.getParentFile().canExecute());

			// Up to 5 chmod attempts are made while the directory is not both readable and
			// writable by this process; the loop ends early if the runner disconnects.
			if (!(tombstoneFile.getParentFile().canRead())
					|| !(tombstoneFile.getParentFile().canWrite())) {
				int retry = 0;
				while ((null != mProxyRunner)
						&& (!(tombstoneFile.getParentFile().canRead()) || !(tombstoneFile
								.getParentFile().canWrite())) && retry < 5) {
					try {
						Log.d(TAG, "issuing the command change permission "
								+ tombstoneFile.getParentFile() + "Retry : "
								+ retry);
						int cmdID = mProxyRunner.execute("chmod -R o=rX "
								+ tombstoneFile.getParent());
						mProxyRunner.exit(cmdID, 1000);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					retry++;
				}
			}

			// A tombstone.txt larger than the configured limit is deleted before watching starts.
			if (tombstoneFile.length() > (getConfig().getInt(
					TOMBSTONE_LOG_SIZE, TOMBSTONE_DEFAULT_LOG_SIZE) * 1024)) {
				tombstoneFile.delete();
			}

			if (tombstoneFile.getParentFile().exists()) {
				// Start the log file observer
				mFileObserver = new FileObserver(tombstoneFile.getParent(),
						FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
					// timer and fileNames belong to this observer and are used by both the
					// observer thread and the timer threads; fileNames is the lock for both.
					private Timer timer = null;
					private ArrayList<String> fileNames = new ArrayList<String>();

					@Override
					public void onEvent(int event, final String path) {
						Log.d(TAG, "Received file observer event: "
								+ String.format("%08X", event) + " path: "
								+ path);

						// Search for specific events...
						if (((event & FileObserver.CLOSE_WRITE) > 0)
								|| ((event & FileObserver.MOVED_TO) > 0)) {
							Log.d(TAG, "Detected Tombstone activity: " + path);
							final Timer pass;
							// The list and timer are shared with the timer thread's pass.
							synchronized (fileNames) {
								// Cancel any pending debounce timer
								if (timer != null) {
									timer.cancel();
									timer = null;
								}

								// Add filename to the capture list
								if ((!fileNames.contains(path))) {
									Log.d(TAG, "Adding path to list");
									fileNames.add(path);
								}

								// Now start the debounce timer
								pass = timer = new Timer();
							}
							pass.schedule(new TimerTask() {
								@Override
								public void run() {
									Log.d(TAG, "Running Tombstone task");
									// Names that arrive during the copy wait for the next pass.
									ArrayList<String> names;
									synchronized (fileNames) {
										names = new ArrayList<String>(fileNames);
										fileNames.clear();
										// timer is cleared only if no newer event has replaced it,
										// so a newer pending pass stays recorded.
										if (timer == pass) {
											timer = null;
										}
									}
									// Cancelling its own Timer lets that timer's thread end once
									// this task returns.
									pass.cancel();
									// Copy all modified files
									InputStream inStream = null;
									OutputStream outStream = null;
									String inFilename = null;
									for (final String file : names) {
										inFilename = tombstoneFile.getParent();
										// Permissions are applied again before each copy so that
										// files added since setup become readable.
										if (mProxyRunner != null) {
											try {
												int cmdID = mProxyRunner
														.execute("chmod -R o=rX "
																+ tombstoneFile
																		.getParent());
												mProxyRunner
														.exit(cmdID, 1000);
											} catch (RemoteException e) {
												e.printStackTrace();
											}
										}
										// The observer path is relative to the watched directory,
										// so for example tombstone_01 becomes
										// /data/tombstones/tombstone_01.
										if (!inFilename.endsWith("/"))
											inFilename = inFilename
													.concat("/");
										inFilename = inFilename.concat(file);
										final File logFile = new File(
												inFilename);
										// Files over the limit are not copied; they are only
										// logged.
										if (logFile.length() <= (getConfig()
												.getInt(TOMBSTONE_LOG_SIZE,
														TOMBSTONE_DEFAULT_LOG_SIZE) * 1024)) {
											try {
												// Open input and get the
												// filename of the output
												inStream = new FileInputStream(
														inFilename);
												String outFilename = getConfig()
														.getString(
																TOMBSTONE_LOG_DIR);
												// The copy keeps the source file name under the
												// configured directory and overwrites an earlier
												// copy that has the same name.
												if (outFilename == null)
													outFilename = TOMBSTONE_DEFAULT_LOG_DIR;
												if (!outFilename
														.endsWith("/"))
													outFilename = outFilename
															.concat("/");
												outFilename = outFilename
														.concat(file);
												Log.d(TAG, "outputFile: "
														+ outFilename);
												// Create the path
												new File(outFilename)
														.getParentFile()
														.mkdirs();

												// Open output
												outStream = new FileOutputStream(
														outFilename);

												// Copy Input to Output
												byte[] buf = new byte[1024];
												int len;
												// Copies in 1 KB chunks until read returns -1 at end
												// of file.
												while ((len = inStream
														.read(buf)) > 0) {
													outStream.write(buf, 0, len);
												}

												// Publish
												publishLogMessage("Tombstones detected: "
														+ outFilename);

											} catch (Exception e) {
												Log.e(TAG,
														"Exception copying Tombstone file:"
																+ e.getMessage());
												e.printStackTrace();
											} finally {
												if (inStream != null) {
													try {
														inStream.close();
													} catch (IOException e) {
													}
												}
												if (outStream != null) {
													try {
														outStream.close();
													} catch (IOException e) {
													}
												}
											}
										} else {
											Log.d(TAG,
													"Tombstone filesize greater than limit");
										}

									}
								}
							}, TOMBSTONE_DEBOUNCE_DELAY);

						}
					}
				};

				// Start watching
				mFileObserver.startWatching();
			}
		}
	}

	/**
	 * Stopping does not cancel a pending debounce timer, so a scheduled pass can still run its
	 * copy.
	 */
	public void pluginStop() {
		if (mFileObserver != null) {
			mFileObserver.stopWatching();
		}
		// Unbind from service
		Log.d(TAG, "unbinding from the proxy runner");
		if (null != mProxyRunner) {
			unbindService(mProxyRunnerConnection);
			mProxyRunner = null;
		}
	}

	public void pluginDeinit() {

	}

	public String getPluginName() {
		return PLUGIN_NAME;
	}

	/**
	 * Returns false when bindService reports failure or throws SecurityException; true only means
	 * the bind was accepted, and the connection arrives later through the callback.
	 */
	private boolean bindServices() {
		boolean bResult = true;

		try {
			bResult = bindService(new Intent(
					IPrivilegedCommandRunner.class.getName()),
					mProxyRunnerConnection,
					android.content.Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			e.printStackTrace();
			bResult = false;
		}
		return bResult;
	}

	/**
	 * Polls every 10 ms for at most 100 rounds, about one second, and reports whether the runner
	 * is connected; an interrupt is logged and that round is not counted.
	 */
	public boolean wait4service() {

		int counter = 0;

		while (mProxyRunner == null) {
			if (counter < 100) {
				try {
					Log.d(TAG, "waiting");
					Thread.sleep(10);
					counter++;
				} catch (InterruptedException e) {
					Log.e(TAG, "wait4service()", e);
				}
			} else {
				break;
			}
		}

		return (mProxyRunner != null);

	}
}
