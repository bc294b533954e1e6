package com.symbol.rxlogger.pushpullclientplugin;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * Runnable that zips pending files and pushes them over FTP,
 * rescheduling itself on the given handler unless asked to push once.
 */
public class PushRunner implements Runnable {

    private static final String TAG = "PPC-PushRunner";

    private Handler handler = null;
    private PushPullClientConfig ppcc = null;
    private PushPullClientFTP ppcFtp = null;
    private PushPullClientFiles ppcFiles = null;
    private boolean pushOnce = false;

    /**
     * 24*60*60*1000 = 86,400,000 ms. This fits in an int before it is widened to long.
     */
    private static long ONE_DAY_MILLIS = (24 * 60 * 60 * 1000);

    /**
     * Constructor for a Push runner
     * @param handlerReceived Main Handler, used to schedule the next push.
     * @param ppccReceived The current configuration
     * @param pushOnceReceived If set to true, do the push only once
     */
    public PushRunner(Handler handlerReceived,
                      PushPullClientConfig ppccReceived,
                      boolean pushOnceReceived) {
        ppcc = ppccReceived;
        ppcFtp = new PushPullClientFTP(ppcc);
        ppcFiles = new PushPullClientFiles(ppccReceived);
        handler = handlerReceived;
        pushOnce = pushOnceReceived;
    }

    /**
     * Pushes once, then reposts itself on the handler. The cycle ends when pushOnce is set, the
     * handler is null, or the push interval is negative.
     */
    public void run() {
        Log.d(TAG,"Initiating Push...");
        DoPush();
        if (pushOnce || handler == null) {
            // Don't re-start
        } else {
            //Post/schedule via Handle.postDelayed()
            // Do not continuously push.  Only push at intervals...
            if (ppcc.getPushInterval()>0) {
                handler.postDelayed(this, ppcc.getPushInterval());
            } else {
                // If Push interval is 0 - do daily push...
                if (ppcc.getPushInterval() == 0)
                    handler.postDelayed(this, ONE_DAY_MILLIS);
            }
        }
    }

    /**
     * Main push method.
     */
    private void DoPush()
    {
        // Pending files are gzipped into the copy directory first, so the directory check and file
        // lists below include them.
        copyAndZipAllPPFO();

        File f = new File(ppcc.getCopyDir());

        if (f.exists() && f.isDirectory()) {
            // Load up the dirs to push and files to push
            ArrayList<String> strDirsToPush = ppcFiles.GenerateDirsToFTP();
            ArrayList<String> strDeviceFilesToPush =
                    ppcFiles.GenerateFilesToFTP();

            // Nothing is sent unless there is at least one directory and at least one file.
            if (strDirsToPush.isEmpty() || strDeviceFilesToPush.isEmpty()) {
                Log.i(TAG, "Nothing to push in:" + f.getAbsolutePath());
            } else{
                if (ppcFtp.OpenFTPClient()) {
                    if (FTPPushDirs(strDirsToPush)) {
                        // Now push the files...
                        if (!strDeviceFilesToPush.isEmpty()) {
                            if (FTPPushFiles(strDeviceFilesToPush)) {
                                Log.d(TAG, "Push Completed!");
                            } else {
                                Log.i(TAG, "No files to push!");
                            }
                        } else {
                            Log.w(TAG, "Error creating FTP directories!");
                        }
                    } else {
                        Log.i(TAG, "Couldn't open ftp client!");
                    }
                    // The client is closed whenever the open succeeded, whatever the directory and
                    // file steps returned.
                    ppcFtp.CloseFTPClient();
                } else {
                    Log.i(TAG, "No directories to push!");
                }
            }
        }
        else
        {
            Log.d(TAG,"Push directory not found!");
        }
    }

    /**
     * Command to create the FTP directories
     * @param dirsToPush List of directories to push.
     * @return True if successful.
     */
    private boolean FTPPushDirs(ArrayList<String> dirsToPush) {
        try {
            if (ppcFtp.isConnected()) {
                for (String strDir : dirsToPush) {
                    // A false result, such as for an existing directory, is not a failure. The
                    // method still returns true once connected.
                    if (ppcFtp.makeDirectory(strDir)) {
                        Log.d(TAG, "Created FTP directory: " + strDir);
                    }
                }
                return true;
            } else {
                Log.d(TAG, "FTPClient is not connected!");
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return false;
    }

    /**
     * Command to do the actual push
     * @param filesToPush List of files to push
     * @return True if successful
     */
    private boolean FTPPushFiles(ArrayList<String> filesToPush) {
        try {
            if (ppcFtp.isConnected()) {
                for (String strFile : filesToPush) {
                    File f = new File(strFile);
                    if (f.exists()) {
                        // A file with no FTP location is skipped and left on the device.
                        String ftpDir = ppcFiles.GetFTPLocation(strFile);
                        if (ftpDir != null) {
                            InputStream input = new FileInputStream(strFile);
                            if (!ppcFtp.storeFile(ftpDir, input)) {
                                Log.d(TAG, "Error pushing file: " + strFile);
                            } else {
                                Log.d(TAG, "Pushed file: " +
                                        strFile + " Deleting from device...");
                                // The local copy is removed only after storeFile reports success,
                                // so a failed file stays for the next run.
                                f.delete();
                            }
                        }
                    }
                    else
                    {
                        Log.d(TAG,"File does not exist: " + strFile);
                    }
                }
                // True once connected, even if some files failed or were skipped.
                return true;
            } else {
                Log.d(TAG, "FTPClient is not connected!");
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return false;
    }

    /**
     * Given a file name on the push directory path, change it to the
     * name on the copy directory path.
     * @param pushPath Original location (on push directory)
     * @return New location (on copy directory)
     */
    public String pushToCopyPath(String pushPath) {
        // Precondition: pushPath starts with the push directory. Only its length is stripped; the
        // prefix is not compared. Example: push dir "/a/push", copy dir "/b/copy",
        // "/a/push/x/log.txt" gives "/b/copy/x/log.txt".
        String trimmed = pushPath.substring(ppcc.getPushDir().length(), pushPath.length());
        return (ppcc.getCopyDir() + trimmed);
    }

    void copyAndZipAllPPFO() {
        String[] files = PushPullFO.popPendingFiles();

        for (int i = 0; i < files.length; i++) {
            String origPath = files[i];
            String copyPath = pushToCopyPath(origPath);

            File fOrig = new File(origPath);
            // Entries that are not regular files, including missing ones, are skipped.
            if (fOrig.isFile()) {
                File fCopy = new File(copyPath);
                File fCopyPathParent = fCopy.getParentFile();

                // Parent directories are created so the output stream in gzipFile can open the
                // target path.
                fCopyPathParent.mkdirs();

                // The result is ignored, so a failed gzip does not stop the other files.
                gzipFile(origPath, copyPath);
            }
        }
    }

    boolean gzipFile(String fileToZipFrom, String fileToZipTo) {
        boolean ret = false;
        File f = new File(fileToZipFrom);
        if (f.isFile() == true) {
            try {
                FileInputStream in = new FileInputStream(fileToZipFrom);

                // ".gz" is appended to the target: "/b/copy/x/log.txt" becomes
                // "/b/copy/x/log.txt.gz". An existing file of that name is overwritten.
                FileOutputStream out = new FileOutputStream(fileToZipTo + ".gz");

                GZIPOutputStream gzout = new GZIPOutputStream(out);
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    gzout.write(buf, 0, len);
                }

                // gzout is closed first so the gzip trailer is written before the file stream
                // closes.
                gzout.close();
                out.close();
                in.close();
                ret = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return ret;
    }
}
