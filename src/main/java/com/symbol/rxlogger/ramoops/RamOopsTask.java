/*
 * Polls a daemon socket stream every six seconds and, whenever bytes are waiting, writes
 * everything it can read into a new timestamped text file. After each file it sends one
 * acknowledgement byte back to the daemon and deletes the oldest files with the base name beyond
 * the configured count. The loop runs until the thread is interrupted.
 */
package com.symbol.rxlogger.ramoops;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

public class RamOopsTask extends Thread{
    private static final String TAG = "RamOopsTask";
    private String storageDir;
    /**
     * Reusable 1024-byte read buffer.
     */
    private byte[] data = new byte[1024];
    private InputStream socketBuffer;
    private String fileName;
    private int numFiles;
    private OutputStream socketWriter;


    public RamOopsTask(InputStream stdout, OutputStream socketWriter, String storageDir, String fileName, int numFiles) {
        this.socketBuffer = stdout;
        this.storageDir = storageDir;
        this.fileName = fileName;
        this.socketWriter = socketWriter;
        this.numFiles = numFiles;
    }
    public void run(){
        String logFileName;
        FileOutputStream ftout;

        Log.d(TAG,"start");
        while(!isInterrupted()){
            try {
                if(socketBuffer.available()>0){
                    // Name is storageDir + base name + _yyMMdd_HHmmss + .txt, where the pattern
                    // gives a two-digit year, month, day, hour, minute and second; storageDir must
                    // end with a separator.
                    logFileName = storageDir + fileName + new SimpleDateFormat("_yyMMdd_HHmmss").format(Calendar.getInstance().getTime()) + ".txt";
                    if(!new File(storageDir).exists()){
                        Log.d(TAG,storageDir + " did not exist: Creating it");
                        new File(storageDir).mkdirs();
                    }

                    Log.d(TAG, "Creating and writing " + logFileName);
                    // If the file cannot be created, FileNotFoundException skips this dump's read
                    // and acknowledgement, and the waiting bytes are tried again after the next
                    // sleep.
                    ftout = new FileOutputStream(logFileName);
                    try {
                        int len;
                        // Reads until end of stream, or until a read error such as the socket's
                        // read timeout ends the loop; the file is closed either way.
                        while ((len = socketBuffer.read(data)) > 0) {
                            ftout.write(data, 0, len);
                        }
                    } catch (IOException e) {
                        // a read error or timeout ends the current log
                    } finally {
                        Log.d(TAG, "Done writing " + logFileName);
                        ftout.close();
                    }

                    // One byte is written back after each file; an IOException here is caught
                    // below and skips pruning.
                    socketWriter.write(1);
                    deleteOldRamOopsFiles();
                }

            } catch (FileNotFoundException e) {
                Log.e(TAG, "FileNotFoundException on run in RamOopsTask Thread: ", e);
            } catch (IOException e) {
                Log.e(TAG, "IOException on run in RamOopsTask Thread: ", e);
            }
            try {
                sleep(6000);
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the interrupt flag, so it is set again for
                // the while condition to see and end the loop.
                interrupt();
            }
        }
    }
    /**
     * Sorts the whole directory newest first by modification time, counts only names starting with
     * the base name, and deletes each one past numFiles. With numFiles 2 and matches A, B, C from
     * newest to oldest, only C is deleted; with numFiles 0, every match is deleted, including the
     * file just written. Any other file whose name starts with the base name is counted and can be
     * deleted too.
     */
    void deleteOldRamOopsFiles(){
        File directory = new File(storageDir);
        File[] directoryListing = directory.listFiles();
        if (directoryListing != null) {
            Arrays.sort(directoryListing, new Comparator<File>() {
                @Override
                public int compare(File object1, File object2) {
                    return Long.valueOf(object2.lastModified()).compareTo(object1.lastModified());
                }
            });

            int fileCount = 0;

            for (File child : directoryListing) {
                if (child.getName().startsWith(fileName)) {
                    ++fileCount;
                    if (fileCount > numFiles) {
                        Log.d(TAG, "Deleting " + child.getName() + " because it is past the limit of files to keep");
                        child.delete();
                    }
                }
            }
        }
    }
}
