/*
 * Sets up long-term storage of RxLogger output. pluginInit registers three config entries.
 * pluginStart reads the two storage directories and fills one array slot per watched item. Each
 * slot gets an observer that watches the log file itself, its parent directory, or the storage
 * root while waiting for that directory. Observers later stop themselves and hand a successor to
 * replaceObserver for the same slot. pluginStop stops whatever observer each slot holds at that
 * moment.
 */
package com.symbol.rxlogger.lts;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.symbol.rxlogger.main.MonitorTask;
import com.symbol.rxlogger.main.Utility;
import com.symbol.rxlogger.plugininterface.RxLoggerPluginService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class LTSPlugin extends RxLoggerPluginService {
	private static final String TAG = "LTSPlugin";
    public static final String STORAGE_DIR_KEY = "LTSP Storage Directory";
    public static final String RXLOGGER_STORAGE_DIR_KEY = "RxLogger Storage Directory";
    private static final String mbs_path;
    static{
    	// Builds a per-device subfolder from the model, the last six characters of the build ID
    	// and the serial, each followed by "/". Observers append it to the LTS directory before
    	// the hourly date folder.
    	mbs_path = Build.MODEL + "/" + Build.ID.substring(Build.ID.length() - 6) + "/" + Build.SERIAL + "/";
    }

    public static final String DEFAULT_RXLOGGER_STORAGE_DIR = Utility.getStoragePath().getPath() + "/RxLogger/";
    public static final String DEFAULT_STORAGE_DIR = Utility.getStoragePath().getPath() + "/RxLoggerLTS/";
    
    
    /**
     * Slot x always pairs with the idx given to its observer, so replaceObserver(…, x) overwrites
     * that same entry.
     */
    LTSFO[] mFileObserver;
    
    
	@Override
	public String getPluginName() {
		return "LongTermStorage";
	}

	@Override
	public void pluginDeinit() {
		Log.d(TAG,"LTSPlugin: Deinit");
	}

	@Override
	public void pluginInit() {
		Log.d(TAG,"LTSPlugin: Init");
        addConfigBoolean("Enable Plugin", false);
        addConfigString(RXLOGGER_STORAGE_DIR_KEY, DEFAULT_RXLOGGER_STORAGE_DIR);
        addConfigString(STORAGE_DIR_KEY, DEFAULT_STORAGE_DIR);
	}

	@Override
	public void pluginStart(Bundle config) {
		Log.d(TAG, "Msg: Start");

		//ADD CONFIG STUFF
        String rxlogger_path = config.getString(RXLOGGER_STORAGE_DIR_KEY);
        String lts_path = config.getString(STORAGE_DIR_KEY);

        //Create Array of paths to watch and fill it out
        String[][] files = new String[11][2];
        files[0][0] = "Main0.txt";
        files[0][1] = "Main1.txt";
        files[1][0] = "Event0.txt";
        files[1][1] = "Event1.txt";
        files[2][0] = "System0.txt";
        files[2][1] = "System1.txt";
        files[3][0] = "Radio0.txt";
        files[3][1] = "Radio1.txt";
        files[4][0] = MonitorTask.LOG_BASE_FILENAME + "0.csv";
        files[4][1] = MonitorTask.LOG_BASE_FILENAME + "1.csv";
        files[5][0] = "KLog0.txt";
        files[5][1] = "KLog1.txt";
        files[6][0] = "snapshots";
        files[7][0] = "anr";
        files[8][0] = "tombstones";
        files[9][0] = "tcpdump";
        files[10][0] = "ramoops";

    	//Create Array to keep track of the file observers
    	mFileObserver = new LTSFO[files.length];

    	int x;
    	//FOR THE THE NORMAL DIRECTORIES
        for(x=0; x<6; x++){
        	Log.d(TAG, "Starting Observing: " + rxlogger_path + files[x][0]);
        	File directory = new File(rxlogger_path + files[x][0]);
			if(directory.exists()) {
        		mFileObserver[x] = new LTSFO(rxlogger_path + files[x][0], rxlogger_path + "/" + files[x][1], files[x][1], x, false, this, null, false, rxlogger_path, lts_path, mbs_path);
			} else {
	        	directory = new File(rxlogger_path);
				if(directory.exists()) {
					mFileObserver[x] = new LTSFO(rxlogger_path, null, files[x][1], x, true, this, new String[]{rxlogger_path + files[x][0], rxlogger_path + "/" + files[x][1], files[x][1]},false, rxlogger_path, lts_path, mbs_path);
				} else {
					mFileObserver[x] = new LTSFO(Utility.getStoragePath().getPath(), new LTSFO(rxlogger_path, null, files[x][1], x, true, this, new String[]{rxlogger_path + files[x][0], rxlogger_path + "/" + files[x][1], files[x][1]},false, rxlogger_path, lts_path, mbs_path), rxlogger_path, this, x);
				}
			}
    		// Every branch above assigns the slot, so starting it here covers all three cases.
    		mFileObserver[x].startWatching();
        }
        
        //FOR THE THE SPECIAL DIRECTORIES
        for(x=6; x<files.length; x++){
        	Log.d(TAG, "Starting Observing: " + rxlogger_path + files[x][0]);
        	File directory = new File(rxlogger_path + files[x][0]);
			if(directory.exists()) {
        		mFileObserver[x] = new LTSFO(rxlogger_path + "/" + files[x][0], rxlogger_path + "/" + files[x][1], files[x][0], x, false, this, null, true, rxlogger_path, lts_path, mbs_path);
			} else {
	        	mFileObserver[x] = new LTSFO(Utility.getStoragePath().getPath(), new LTSFO(rxlogger_path + "/" + files[x][0], rxlogger_path + "/" + files[x][1], files[x][0], x, false, this, null, true, rxlogger_path, lts_path, mbs_path), rxlogger_path, this, x);
			}
    		mFileObserver[x].startWatching();
        }
	}

	@Override
	public void pluginStop() {
		//Stop The File Observers and null the array
        if(mFileObserver != null) {
        	// Slots can be null if start never filled them, so each one is checked first.
        	for (int i = 0; i <mFileObserver.length; i++) {
        		if (mFileObserver[i] != null) {
        			mFileObserver[i].stopWatching();
        		}
             }
        }
        mFileObserver = null;
	}
	
	/**
	 * Writes fileToZipTo + ".gz" without numbering. It returns false when the source is not a
	 * regular file or when an IOException is thrown.
	 */
	boolean gzipFile(String fileToZipFrom, String fileToZipTo) {
		boolean ret = false;
		try {
	    	File f = new File(fileToZipFrom);
	    	
            if(f.isFile()) {
                // Open the log file
                FileInputStream in = new FileInputStream(fileToZipFrom);

                // Create the GZIP output stream
                GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(fileToZipTo + ".gz"));

                // Transfer bytes from the log file to the compressed file
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop through the > 0 check.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                // Close the file and stream
                out.close();
                in.close();
	    		ret = true;
            } 
        } catch (IOException ioe) {
            ioe.printStackTrace();
            ret = false;
            }
		
		return ret;
	}
	
	/**
	 * Observers call this from their own event callback after stopWatching. The new observer
	 * replaces the old one in the same slot and starts at once, so pluginStop reaches the current
	 * observer.
	 */
	public void replaceObserver(LTSFO observer, int index) {
		mFileObserver[index] = observer;
		observer.startWatching();
	}
}
