/*
 * Wraps an FTP client around one config: OpenFTPClient connects, logs in and sets binary passive
 * transfers, and CloseFTPClient logs out and disconnects; callers transfer files between the two
 * calls.
 */
package com.symbol.rxlogger.pushpullclientplugin;

import android.util.Log;

import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class PushPullClientFTP extends FTPClient {

	private static final String TAG = "PPC-PushPullClientFTP";

	private PushPullClientConfig ppcc = null;

	public PushPullClientFTP(PushPullClientConfig ppccReceived) {
		ppcc = ppccReceived;
	}

	public boolean OpenFTPClient() {
		boolean result = true;
		try {
			Log.d(TAG,"Connecting to FTP...");
			connect(ppcc.getHostname());
			// A refused login is turned into an IOException so the shared catch below disconnects
			// and returns false.
			if (!login(ppcc.getUsername(),ppcc.getPassword())) {
				logout();
				throw new IOException("Login refused");
			}
			Log.d(TAG,"Connected to FTP");
			setFileType(FTP.BINARY_FILE_TYPE);
			enterLocalPassiveMode();
			// Commons Net takes this timeout in seconds, keeping the control connection alive
			// during long transfers.
			setControlKeepAliveTimeout(60); // 1minute
		} catch (IOException ioe) {
			ioe.printStackTrace();
			result = false;
			if (isConnected()) {
				try {
					disconnect();
				} catch (IOException ioe1) {
					ioe1.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * If logout fails, the catch still disconnects an open connection and reports false.
	 */
	public boolean CloseFTPClient() {
		boolean result = true;
		try {
			Log.d(TAG,"Disconnecting from FTP...");
			logout();
			disconnect();
			Log.d(TAG,"Disconnected from FTP");
		} catch (IOException ioe) {
			result = false;
			ioe.printStackTrace();
			if (isConnected()) {
				try {
					disconnect();
				} catch (IOException ioe1) {
					ioe1.printStackTrace();
				}
			}
		}
		return result;
	}
}
