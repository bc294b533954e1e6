package com.symbol.rxlogger.pushpullclientplugin;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPFile;

public class PullRunner implements Runnable {

	private static final String TAG = "PPC-PullRunner";

	private Handler handler = null;
	private PushPullClientConfig ppcc = null;
	private PushPullClientFTP ppcFtp = null;
	private Context mContext = null;

	public PullRunner(Handler handlerReceived, PushPullClientConfig ppccReceived, Context context) {
		ppcc = ppccReceived;
		ppcFtp = new PushPullClientFTP(ppcc);
		handler = handlerReceived;

		mContext = context;
	}

	@Override
	public void run() {
		Log.d(TAG, "Initiating Pull...");
		if (handler != null) handler.postDelayed(this, ppcc.getPullInterval());
		DoPull();
	}

	private void DoPull() {
		try {
			if (ppcFtp.OpenFTPClient()) {

				// Check whether the serial number + _flagFile exists in the pull dir
				// If it exists, skip the pull
				// If it doesn't, do the pull...
				String flagFile = ppcc.getRemotePullDir() + Build.SERIAL + "_" + ppcc.getRemotePullFile();

				Log.d(TAG, "Flag file: " + flagFile);

				FTPFile[] fileList = null;

				try {

					fileList = ppcFtp.listFiles(flagFile);

				} catch (Exception e) {

					Log.d(TAG, "Exception listing ftp files");

				}

				if ((fileList == null) || (fileList.length == 0)) {

					// flag file not found, do the pull...
					// Keep this simple, not even handling "walking" the directory structure
					// The local pull directory must exist already, will not be created automatically
					// Instead I will require a single remotePullFile that will exist in the remotePullDir
					//
					//
					// 1. Get file from ftp into a temp file
					Log.d(TAG, "Flag file not found, doing pull");
					String localPullFilePath = ppcc.getLocalPullDir() + ppcc.getRemotePullFile();
					File localPullFile = new File(localPullFilePath);
					File localTmpPullfile = new File(localPullFilePath + "_tmp");
					OutputStream output = new FileOutputStream(localTmpPullfile);

					if (ppcFtp.retrieveFile(ppcc.getRemotePullDir() + ppcc.getRemotePullFile(), output)) {

						// 2. If the temp file successfully got copied from the remote server
						//    Then delete the old file and rename the temp file to its name
						//
						localPullFile.delete();
						localTmpPullfile.renameTo(localPullFile);

						// 3. Create an empty flag file with _flagFile and push the _flagFile to ftp server
						//
						File tempFlagFile = null;

						try {

							tempFlagFile = new File(mContext.getCacheDir().getAbsolutePath() + File.separator + Build.SERIAL + "_" + ppcc.getRemotePullFile());
							tempFlagFile.createNewFile();

							if (tempFlagFile != null)
								ppcFtp.storeFile(flagFile, new FileInputStream(tempFlagFile));

						} catch (Exception e) {

							Log.d(TAG, "Exception pushing flag file");

						}

						// 4. Delete the temp flag file
						//
						if (tempFlagFile != null) {
							try {
								tempFlagFile.delete();
							} catch (Exception e) {
								Log.d(TAG, "Exception deleting tmp file");
							}
						}

					}
					output.close();
				} else {
					Log.d(TAG, "Flag file found, skipping pull");
				}
				ppcFtp.CloseFTPClient();
			} else Log.d(TAG, "Couldn't open FTP Client!");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
