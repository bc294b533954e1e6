/*
 * Collects the paths of local files that are ready to push by watching a directory tree. A static
 * list holds one observer per directory, because a FileObserver does not watch subdirectories.
 * Each observer queues the files already present, then queues files on MODIFY or MOVED_TO events.
 * When a subdirectory is created, it adds an observer for it. popPendingFiles drains every queue
 * under the class lock.
 */
package com.symbol.rxlogger.pushpullclientplugin;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class PushPullFO extends FileObserver {
	private static final String TAG = "PPC-PushPullFO";
	private String receivedPath;
	private int receivedMask;
	/**
	 * Nothing in this class sets it back to true, so only the first construction in the process
	 * resets and seeds the shared list.
	 */
	private static boolean initialLaunch = true;
	private PushPullClientConfig ppcc = null;
	private PushPullClientFiles ppcFiles = null;

	private static ArrayList<PushPullFO> ppfoList = new ArrayList<PushPullFO>();

	ArrayList<String> filesToCopy;

	public PushPullFO(String path, int mask, PushPullClientConfig ppccReceived) {
		super(path, mask);

		ppcc = ppccReceived;
		receivedPath = path;
		receivedMask = mask;
		ppcFiles = new PushPullClientFiles(ppccReceived);

		// Used for initialization of ppfoList. A list which will be used to 
		// start watching all directories at one time.
		if(getInitialLaunch()) {
			ppfoList = new ArrayList<PushPullFO>();
			
			// The flag is cleared before the loop, so the nested constructors below skip seeding
			// and do not recurse again.
			setInitialLaunch(false);
			// Returns every descendant directory, so each one gets its own observer; the root is
			// not added here and is left to the caller.
			ArrayList<String> existingDirList = ppcFiles.GetListRecursive(path, false);
			for (String existingPath : existingDirList) {
				Log.d(TAG, "Start watching and tracking existing path: " + existingPath);
	    		File f = new File(existingPath);
			
				 if(f.exists() && f.isDirectory()) {
					PushPullFO ppfo = new PushPullFO(existingPath, mask, ppcc);
					addPPFO(ppfo);
				 }
			}
		}
		
		filesToCopy = new ArrayList<String>();
		
		File filePath = new File(path);
		if (filePath.isDirectory()) {
			ArrayList<String> files = new ArrayList<String>();
			files.addAll(Arrays.asList( filePath.list()));
			for (String next : files) {
				String fileToCopy = path + File.separator + next;
				
				File fNext = new File(fileToCopy);
				if (fNext.isFile()) {
					addFilePending(fileToCopy);
				}
			}
		}
	}

	public void addFilePending(String file) {
		synchronized (filesToCopy) {
			// Repeated events for one file still queue it only once until the queue is drained.
			if (!filesToCopy.contains(file)) filesToCopy.add(file);
		}
	}
	
	@Override
	public void onEvent(int event, String path) {
		// The event is a bit mask, so each flag is tested separately and one event can both create
		// and queue.
		if(event != FileObserver.ACCESS) {
			if (path == null) {
				Log.d(TAG,"path == null");
			} else {
				if ((event & FileObserver.CREATE) != 0) {
					File f = new File(this.getReceivedPath() + File.separator + path);
							
					// The new observer starts at once, because startAllPPFO has already run. Files
					// inside the new directory are queued by its constructor.
					if(f.isDirectory()) {
						PushPullFO ppfo = new PushPullFO(this.getReceivedPath() + File.separator + path, this.getReceivedMask(), ppcc);
						Log.d(TAG, "Start watching and tracking new path: " + this.getReceivedPath() + File.separator + path);
						ppfo.startWatching();
						addPPFO(ppfo);
					}
				}
			
				if ((event & FileObserver.MODIFY) != 0) {
					String fileToCopy = this.getReceivedPath() + File.separator + path;
					addFilePending(fileToCopy);
				}
			
				if ((event & FileObserver.MOVED_TO) != 0) {
					String fileToCopy = this.getReceivedPath() + File.separator + path;
					addFilePending(fileToCopy);
				}
			}
		}
	}

	// Setters and local variable get methods.
	public String getReceivedPath() {
		return receivedPath;
	}
	
	public int getReceivedMask() {
		return receivedMask;
	}
	
	public static boolean getInitialLaunch() {
		return initialLaunch;
	}
	
	public static void setInitialLaunch(boolean launch) {
		initialLaunch = launch;
	}

	// Methods related to a list of PPFOs.
	public static synchronized void addPPFO(PushPullFO ppfoToAdd) {
		ppfoList.add(ppfoToAdd);
	}
	
	public static synchronized void startAllPPFO() {
		for (PushPullFO ppfo : ppfoList) {
			Log.d(TAG, "Start watching: " + ppfo.getReceivedPath());
			ppfo.startWatching();
		}
	}
	public static synchronized void stopAllPPFO() {
		for (PushPullFO ppfo : ppfoList) {
			Log.d(TAG, "Stop watching: " + ppfo.getReceivedPath());
			ppfo.stopWatching();
		}
	}

	/**
	 * Holding the class lock keeps the list stable while addPPFO runs on other threads. Each
	 * per-queue lock matches addFilePending. An empty result is a zero-length array, not null.
	 */
	public static synchronized String[] popPendingFiles() {
		String[] ret = new String[0];
		ArrayList<String> pendingFiles = new ArrayList<String>();
		for (PushPullFO ppfo : ppfoList) {
			synchronized (ppfo.filesToCopy) {
				for (Iterator<String> filesIt = ppfo.filesToCopy.iterator(); filesIt.hasNext();) {
					pendingFiles.add(filesIt.next());
					filesIt.remove();
				}
			}
		}
		if (pendingFiles.size() > 0) {
			ret = pendingFiles.toArray(new String[pendingFiles.size()]);
		}
		return ret;
	}
	
}
