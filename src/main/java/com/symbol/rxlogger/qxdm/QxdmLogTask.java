/*
 * Runs a looper thread that drives QXDM diagnostic logging through MlogInterface and can also
 * stream text lines from a diag daemon socket into a log file handler. run reads the plugin config
 * into static fields (storage directory, file name, one filter, the default-path flag), signals
 * readiness through the lock object and then serves messages on its own looper. When the state
 * query succeeds, a WRITE_QXDM message turns logging on with the chosen filter if it is off, and
 * off if it is on; STOP only turns it off and then ends the loop. When logging is turned off and
 * the default path is not used, a diag_log_ file is moved from the default log directory into the
 * configured one. Many fields are static, so every instance shares them.
 */
package com.symbol.rxlogger.qxdm;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.symbol.rxlogger.main.LogFileHandler;
import com.symbol.rxlogger.main.Utility;
import com.symbol.rxlogger.plugininterface.RxLoggerPluginService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class QxdmLogTask extends Thread
{
public static final String TAG = "QxdmLogTask";

public static final String QXDM_LOG_INTERVAL = "QXDM Log Interval (msec)";
public static final int DEFAULT_QXDM_LOG_INTERVAL = 30000;

public static final String LOG_PATH = "Log Path";
/**
 * Besides being the fallback log path, this is the directory CollectQXDMLog searches for diag_log_
 * files when the default path and name are not used.
 */
public static final String DEFAULT_LOG_PATH = Utility.getStoragePath().getPath() + "/RxLogger/Qxdm/Logs/";

public static final String QXDM_FILTER_234G = "234G";
public static final String QXDM_FILTER_CS = "CS";
public static final String QXDM_FILTER_GNSS = "GNSS";
public static final String QXDM_FILTER_NW = "NW";
public static final String QXDM_FILTER_PS = "PS";
public static final String QXDM_FILTER_SIM = "SIM";
public static final String QXDM_FILTER_SMS = "SMS";
public static final String QXDM_FILTER_STK = "STK";
public static final String QXDM_FILTER_USER_DEFINED = "User Defined";

/**
 * Equals the number of filter names declared above.
 */
public static final int QXDM_FILTERS = 9;

public static final String QXDM_LOG_SIZE = "Max QXDM Log Size (KB)";
public static final int DEFAULT_QXDM_LOG_SIZE = 512;
public static final String CATEGORY_PREFIX_KEY = "-+-+(o)";

/**
 * Message codes handled by MonitorHandler.handleMessage; CREATE_QXDM_LOG_PROC is accepted there
 * but does nothing.
 */
public static final int CREATE_QXDM_LOG_PROC = 2;
public static final int STOP = 1;
public static final int WRITE_QXDM = 0;
/**
 * Limit on the StringBuilder length, in characters, after which WriteQxdmLog stops reading and
 * publishes: 1024 * 1024 = 1048576.
 */
public static final int DEFAULT_BUFFER_MAX = 1024 * 1024;

/**
 * Assigned in run on the looper thread just before Looper.loop, so it is set before any message
 * reaches CollectQXDMLog.
 */
private static MlogInterface mlogCommands;

public static final String QXDM_LOG_COUNT = "QXDM Log File Count";

public static final String QXDM_LOG_FILENAME = "Qxdm Log Filename";
public static final String DEFAULT_QXDM_LOG_FILENAME = "diag_log_<date>_<time>.qmdl";

public static final String QXDM_DEFAULT_PATH_NAME = "Use default path and name";

/**
 * filter, storage_dir and qxdm_log_file are written by run and read by CollectQXDMLog; being
 * static, they are shared by every instance.
 */
private static String filter = null;
/**
 * Set by CreateQxdmLogProc, drained by WriteQxdmLog and closed by close.
 */
private static BufferedReader qxdm_log_reader = null;

private static Boolean useDefaultPathName = true;

private static String inputFile = null;
private static String storage_dir = DEFAULT_LOG_PATH;
private static String qxdm_log_file = DEFAULT_QXDM_LOG_FILENAME;

private MonitorHandler mHandler = null;
/**
 * Set true and notified under mLockObject once run has read the config; callers can wait on
 * getLockObject until isHandlerReady returns true, because getHandler returns null before run
 * creates the handler.
 */
private Boolean mHandlerReady = false;
private Object mLockObject = new Object();
private RxLoggerPluginService service = null;
private LogFileHandler qxdm_log = null;

private LocalSocket ls;

/**
 * Directory in which CreateQxdmLogProc expects the QxdmLogSocket file.
 */
private String dir;
/**
 * Holds the task only through a weak reference, and handles every message on the task's looper
 * thread.
 */
private static class MonitorHandler extends Handler
{
    final private WeakReference<QxdmLogTask> mMonitorTask;
    private int qxdm_log_interval = DEFAULT_QXDM_LOG_INTERVAL;

    public MonitorHandler(QxdmLogTask qxdmlog)
    {
        mMonitorTask = new WeakReference<QxdmLogTask>(qxdmlog);
    }

    public void set_main_interval(int interval) {
        qxdm_log_interval = interval;
    }

    @Override
    public void handleMessage(Message msg)
    {
        Log.i(TAG,"MSG:" + msg);
        // WRITE_QXDM starts or stops logging depending on the current state; STOP stops logging if
        // it is on and then quits the looper, which lets run fall through to its cleanup.
        switch (msg.what) {

        case WRITE_QXDM:
            CollectQXDMLog(true);
            break;

        case CREATE_QXDM_LOG_PROC:
            break;

        case STOP:
            CollectQXDMLog(false);
            getLooper().quit();
            break;

        default:
            Log.w(TAG,"Got default message");
        }
    }
}



/**
 * The plugin is kept only as the config source for run; nothing else is set up until the thread
 * starts.
 */
public QxdmLogTask(QxdmLogPlugin plugin, String dir)
{
    this.setName("QxdmLogTask[" + getId() + "]");
    service = plugin;
    this.dir = dir;
}

/**
 * Run the monitor thread.
 */
public void run()
{
    Boolean pluginEnabled = false;
    Log.d(TAG,"Monitor thread starting:" + this.getId());
    // The looper must be prepared before the handler is created, because the handler binds to the
    // current thread's looper.
    Looper.prepare();
    mHandler = new MonitorHandler(this);

    Bundle config = service.getConfig();

    mHandler.set_main_interval(config.getInt(QXDM_LOG_INTERVAL, DEFAULT_QXDM_LOG_INTERVAL));

    pluginEnabled = config.getBoolean("Enable Plugin", false);

    //Getting qxdm log path name from the plugin configuration
    storage_dir = config.getString(LOG_PATH);
    // A missing path falls back to the default, and a trailing slash is added so names can be
    // appended directly, for example a/b becomes a/b/.
    if(storage_dir == null) {
        storage_dir = DEFAULT_LOG_PATH;
    }
    if (!storage_dir.endsWith("/")) {
        storage_dir += "/";
    }

    //QXDM parameters
    qxdm_log_file = config.getString(QXDM_LOG_FILENAME);
    if(qxdm_log_file == null) {
        qxdm_log_file = DEFAULT_QXDM_LOG_FILENAME;
    }
    useDefaultPathName = config.getBoolean(QXDM_DEFAULT_PATH_NAME, true);
    String teststring;

    //The last enabled filter wins
    filter = QXDM_FILTER_234G;
    // The 234G config flag is never read: 234G is only the fallback when no later filter is
    // enabled. With CS and SMS both enabled, SMS is kept because it is checked later.
    teststring = QXDM_FILTER_CS;
    if(config.getBoolean(teststring, false)){
        filter = teststring;
    }
    teststring = QXDM_FILTER_GNSS;
    if(config.getBoolean(teststring, false)){
        filter = teststring;
    }
    teststring = QXDM_FILTER_NW;
    if(config.getBoolean(teststring, false)){
        filter = teststring;
    }
    teststring = QXDM_FILTER_PS;
    if(config.getBoolean(teststring, false)){
        filter = teststring;
    }
    teststring = QXDM_FILTER_SIM;
    if(config.getBoolean(teststring, false)){
        filter = teststring;
    }
    teststring = QXDM_FILTER_SMS;
    if(config.getBoolean(teststring, false)){
        filter = teststring;
    }
    teststring = QXDM_FILTER_STK;
    if(config.getBoolean(teststring, false)){
        filter = teststring;
    }
    teststring = QXDM_FILTER_USER_DEFINED;
    if(config.getBoolean(teststring, false)){
        filter = teststring;
    }
    Log.d(TAG, "QXDM filter = " + filter);
    // From here on qxdm_log_file is a full path, for example "a/b/" plus "diag_log_<date>_<time>.qmdl".
    qxdm_log_file = storage_dir + qxdm_log_file;

    // Readiness is published before mlogCommands exists, but posted messages are handled only once
    // Looper.loop runs on this thread, which is after that assignment.
    synchronized(mLockObject) {
        mHandlerReady = true;
        mLockObject.notify();
    }

    mlogCommands= new MlogInterface();
    // Blocks until the looper is quit by STOP or requestStop; the lines after it are the thread's
    // cleanup.
    Looper.loop();
    if (qxdm_log != null) {
        qxdm_log.close();
    }
    close();
    Log.d(TAG,"Monitor thread exiting:" + this.getId());
}
/**
 * Closes the reader and then the socket, each in its own try, so a failure on the first still lets
 * the second close.
 */
private void close()
{
    if(qxdm_log_reader != null) {
        Log.d(TAG,"Close qxdm reader");
        try {
            qxdm_log_reader.close();
        } catch(Exception e) {
            Log.w(TAG, "Exception closing log reader:" + e.getMessage());
        }
    }
    if(ls != null){
        try {
            ls.close();
        } catch (IOException ex) {
            Log.e(TAG,"Error Closing diagdaemon socket", ex);
        }
    }
}

public Handler getHandler()
{
    return mHandler;
}

/**
 * Quits without turning QXDM logging off, unlike a STOP message; mHandler is null until run
 * creates it, so this must not be called before then.
 */
public void requestStop()
{
    mHandler.getLooper().quit();
}

public Boolean isHandlerReady()
{
    return mHandlerReady;
}

public Object getLockObject()
{
    return mLockObject;
}

/**
 * Copies in 1024-byte chunks and deletes the source only after the copy is flushed and closed, so
 * an exception along the way leaves the source in place. Paths are joined by plain concatenation,
 * so outputPath needs its trailing separator.
 */
private static void moveFile(String inputPath, String inputFile, String outputPath, String outputFile) {

    InputStream in = null;
    OutputStream out = null;
    try {


        //create output directory if it doesn't exist
        File dir = new File (outputPath);
        if (!dir.exists())
        {
            dir.mkdirs();
        }


        in = new FileInputStream(inputPath + inputFile);
        out = new FileOutputStream(outputPath + outputFile);

        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();

        // write the output file
        out.flush();
        out.close();

        // delete the original file
        new File(inputPath + inputFile).delete();
    }


    catch (FileNotFoundException fnfe1) {
        Log.e(TAG, fnfe1.getMessage());
    }
    catch (Exception e) {
        Log.e(TAG, e.getMessage());
    }

}




/**
 * Connects only when the socket file already exists under dir; otherwise the static reader keeps
 * its previous value, and WriteQxdmLog does nothing while it is null.
 */
public void CreateQxdmLogProc(String qxdmLogProcFilename)
{
    if(new File(dir+"/QxdmLogSocket").exists())
    {
        Log.d(TAG,"My Method: " + dir);
        ls = new LocalSocket();
        try
        {
            ls.connect(new LocalSocketAddress(dir+"/QxdmLogSocket", LocalSocketAddress.Namespace.FILESYSTEM));
            InputStream stdout = ls.getInputStream();
            InputStreamReader osr = new InputStreamReader(stdout);
            qxdm_log_reader = new BufferedReader(osr);
        }
        catch(IOException e)
        {
            Log.e(TAG,"Exception connecting to DiagDaemon ", e);
        }
    }
}
/**
 * Drains only lines that are already ready, appending CRLF to each, and stops early once interval
 * milliseconds have passed since the call or the buffer passes DEFAULT_BUFFER_MAX. Whatever was
 * gathered, even an empty string, is then published in one call. With interval 30000, a steady
 * stream is cut after about 30 s and the rest waits for the next call.
 */
public void WriteQxdmLog(int interval)
{
    long callTime = SystemClock.uptimeMillis();
    String temp;
    StringBuilder b;
    if(qxdm_log_reader != null) {
        b = new StringBuilder();
        try {
            while(qxdm_log_reader.ready()) {
                temp = qxdm_log_reader.readLine();
                if(temp == null) {
                    break;
                }
                b.append(temp + "\r\n");
                if(SystemClock.uptimeMillis() - callTime > interval) {
                    break;
                }
                if(b.length() > DEFAULT_BUFFER_MAX) {
                    Log.d(TAG,"Buffer max reached, flushing");
                    break;
                }
            }
            qxdm_log.publish(b.toString());
        } catch(IOException e) {
            Log.e(TAG,"IOException writing qxdm log:" + e.getMessage());
        } catch(Exception e) {
            Log.e(TAG,"Exception writing qxdm log:" + e.getMessage());
        }
    }
}

/**
 * Branches on the current QXDM state: a failed state query does nothing, an on state is switched
 * off and its file may be moved, and an off state is switched on only when bCollectLog is true.
 */
private static void CollectQXDMLog(boolean bCollectLog)
{
    /*Get the present state of QXDM*/

    MlogResult stateResult = mlogCommands.GetQxdmState();
    if (stateResult.getErr().equals("Failure"))
    {
        // failure is ignored
    }

    else if(stateResult.getbResult()==true)
    {
        MlogResult setResult = mlogCommands.SetQxdmState(false);
        try
        {
            if (setResult.getErr().equals("Failure"))
            {
                // failure is ignored
            }
            else
            {
                // Waits half a second after switching logging off before the directory is listed.
                Thread.sleep(500);

                if(!useDefaultPathName) {
                        File dir = new File(DEFAULT_LOG_PATH);

                        File[] foundFiles = dir.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                return name.startsWith("diag_log_");
                            }
                        });

                    if (foundFiles == null) {
                        return;
                    }
                    // Each match overwrites inputFile, so the file moved is the last one listFiles
                    // returns, in whatever order it lists them; with no match inputFile stays null
                    // and the method returns.
                    inputFile = null;
                    for (File file : foundFiles) {
                        inputFile = file.toString();

                    }
                    if (inputFile == null) {
                        return;
                    }
                    // Takes the part after the last slash, for example a/b/diag_log_x.qmdl gives
                    // diag_log_x.qmdl.
                    int last = inputFile.lastIndexOf("/");
                    String fileName = inputFile.substring(last+1);

                    // inputFile already holds the full path, so the input directory is passed as
                    // "". A log path left at its default already holds the file.
                    if (!new File(inputFile).equals(new File(storage_dir, fileName))) {
                        moveFile("", inputFile, storage_dir, fileName);
                    }
                    Log.w(TAG,"inputFile = " + inputFile);
                    Log.w(TAG,"storage_dir = " + storage_dir);
                    Log.w(TAG,"fileName = " + fileName);
                }
            }

        }
        catch(InterruptedException e)
        {
            Log.w("mLog","Thread.sleep 1 Interrupted");
        }

    }
    else if (bCollectLog)
    {

        // The filter is set before logging is switched on; if setting it fails, logging is still
        // started.
        MlogResult filterResult = mlogCommands.SetQxdmFilter(filter);
        if (filterResult.getErr().equals("Failure"))
        {
            // failure is ignored
        }

        MlogResult setResult = mlogCommands.SetQxdmState(true);
        if (setResult.getErr().equals("Failure"))
        {
            // failure is ignored
        }
    }

}
}
