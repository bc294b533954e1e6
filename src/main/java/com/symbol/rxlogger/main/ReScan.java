/*
 * Walks a file or directory tree on a background-priority thread and makes each file it finds
 * visible through the media provider. In each directory, its plain files first get their
 * DATE_MODIFIED row stamped with the current time and are then handed to the media scanner, and
 * after that the walk recurses into subdirectories. run logs the file count and the elapsed
 * milliseconds, and any exception ends the scan with a warning.
 */
package com.symbol.rxlogger.main;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;

class ReScan implements Runnable {
    String mPath;
    Context mServiceContext;

    public ReScan(String path, Context c)
    {
        this.mPath = path;
        this.mServiceContext = c;
    }

    @Override
    public void run() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            long d = System.currentTimeMillis();
            int filecount = manualReScan(new File(mPath));
            Log.i(RxLoggerService.TAG, "Scanned " + filecount + ": " + (System.currentTimeMillis() -d) + "ms");
        }
        catch(Exception e)
        {
            Log.w(RxLoggerService.TAG, "Error re-scanning MTP database.");
        }
    }


    /**
     * Returns the number of files visited in this subtree. A single file path is counted and
     * scanned but not stamped in the database.
     */
    int manualReScan(File path)
    {
        int ret = 0;
        Log.d(RxLoggerService.TAG, "Scanning:" + path.toString());
        if(path.isDirectory())
        {
            File[] files = path.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            });
            // listFiles gives null when the directory cannot be listed, and returning here also
            // skips its subdirectories.
            if(files == null)
                return ret;
            Log.d(RxLoggerService.TAG, "Scanning " + files.length + " files in media provider.");
            refreshMTPDatabase(files);
            scanFiles(files);
            ret = files.length;

            // recurse into the subdirectories
            File dirs[] = path.listFiles(new FileFilter() {
                public boolean accept(File pathname) { return pathname.isDirectory(); }
            });
            if(dirs != null)
            {
                for(File f: dirs)
                    ret += manualReScan(f);
            }
        }
        else if(path.isFile())
        {
            ret ++;
            scanFiles(new File[] { path });
        }

        return ret;
    }
    int refreshMTPDatabase(File[] files)
    {
        int rows = 0;
        if(files != null && files.length > 0 && mServiceContext != null)
        {
            for(int i=0; i< files .length; i++)
            {
                String where = MediaStore.Files.FileColumns.DATA + "=?";
                String[] args = new String[] { files[i].getAbsolutePath() };

                ContentValues values = new ContentValues(1);
                // The column holds seconds, so milliseconds are divided by 1000. Files with no row
                // matching their DATA path add nothing to the count.
                values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);

                rows += mServiceContext.getContentResolver().update(MediaStore.Files.getContentUri("external"), values, where, args);
            }
        }
        return rows;
    }

    void scanFiles(File[] files)
    {
        try {
            if(files != null && files.length > 0 && mServiceContext != null)
            {
                String[] filenames = new String[files.length];
                for(int i=0; i<files.length; i++)
                {
                    // create the parameters for the scanner
                    filenames[i] = files[i].getAbsolutePath();
                }
                // With null MIME types the scanner infers each type, and with a null callback it
                // gives no notice when done, so the scan is not awaited.
                MediaScannerConnection.scanFile(mServiceContext, filenames, null, null);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
