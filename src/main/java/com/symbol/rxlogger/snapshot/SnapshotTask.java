/*
 * Takes periodic diagnostic snapshots of an Android device and writes each one to a timestamped
 * text file. The object is a thread that sets up a Looper and a MonitorHandler; a TAKE_SNAPSHOT
 * message runs GetSnapshot and schedules the next one after the configured interval, and STOP
 * prunes old files and quits the loop. GetSnapshot writes a header and then one tagged section per
 * enabled config flag, using runCommand for shell output, GetAppNetworkUsage for per-process
 * traffic and GetAppsDiskUsage for per-package sizes, all through the shared writer field.
 * Privileged dumpsys commands go through a bound IPrivilegedCommandRunner proxy when one
 * connected, otherwise through Runtime.exec. Callers wait on getLockObject until isHandlerReady
 * turns true before using getHandler.
 */
package com.symbol.rxlogger.snapshot;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;
import com.symbol.rxlogger.main.ProxyRunnerReader;
import com.symbol.rxlogger.main.Utility;
import com.symbol.rxlogger.plugininterface.RxLoggerPluginService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class SnapshotTask extends Thread {
    private static final boolean TRACE = false;
    public static final String TAG = "SnapshotTask";
    public static final String DEFAULT_LOG_PATH = Utility.getStoragePath().getPath() + "/RxLogger/snapshots/";
    public static final String DEFAULT_LOG_FILENAME = "snapshot";
    /**
     * Seconds, matching the TIME_TO_KEEP key's unit; 172800 s is 48 hours.
     */
    public static final int DEFAULT_TIME_TO_KEEP = 172800;
    /**
     * Milliseconds, matching the LOG_INTERVAL key's unit; 1800000 ms is 30 minutes between
     * snapshots.
     */
    public static final int DEFAULT_LOG_INTERVAL = 1800000;

    /**
     * Prefix written before each section name by printTag, so a section line reads like "#@# Top"
     * with the default tag.
     */
    public static final String DEFAULT_SECTION_TAG = "#@#";
    public static final String LOG_SECTION_SPACING = " ";

    /**
     * Message codes handled by MonitorHandler.handleMessage; any other value is ignored.
     */
    public static final int TAKE_SNAPSHOT = 0;
    public static final int PUSH_EVENT = 3;
    public static final int STOP = 4;

    /**
     * Keys looked up in the Bundle returned by the plugin service's getConfig.
     */
    public static final String LOG_SECTION_TAG = "Snapshot Section Tag";
    public static final String LOG_PATH = "Log path";
    public static final String LOG_FILENAME = "Log filename";
    public static final String TIME_TO_KEEP = "Time to keep (s)";
    public static final String LOG_INTERVAL = "Log Interval (ms)";

    /**
     * Section names, used both as config keys that enable a section and as the text printed after
     * the section tag.
     */
    public static final String LOG_TOP = "Top";
    public static final String LOG_CPUINFO = "CPU Info";
    public static final String LOG_MEMINFO = "Memory Info";
    public static final String LOG_BATTERY = "Battery Info";
    public static final String LOG_WAKELOCKS = "Wake Locks";
    public static final String LOG_TIS = "Time In State";


    public static final String LOG_PROCESSES = "Processes";
    public static final String LOG_THREADS = "Threads";
    public static final String LOG_PROPS = "Properties";

    public static final String LOG_NETWORK_INTERFACES = "Interfaces";
    public static final String LOG_NETWORK_ROUTES = "IP Routing Table";
    public static final String LOG_NETWORK_CONN = "Connectivity";
    public static final String LOG_NETWORK_WIFI = "Wifi";
    public static final String LOG_NETWORK_NETUSE = "Network Usage";

    public static final String LOG_FILESYSTEM = "Filesystems";
    public static final String LOG_DISK_USAGE = "Disk Usage";
    public static final String LOG_DISK_STATS = "Usage Stats";

    /**
     * Per-section defaults used when the config lacks the key; every section is on unless turned
     * off.
     */
    public static final Boolean DEFAULT_LOG_TOP = true;
    public static final Boolean DEFAULT_LOG_CPUINFO = true;
    public static final Boolean DEFAULT_LOG_MEMINFO = true;
    public static final Boolean DEFAULT_LOG_BATTERY = true;
    public static final Boolean DEFAULT_LOG_WAKELOCKS = true;
    public static final Boolean DEFAULT_LOG_TIS = true;

    public static final Boolean DEFAULT_LOG_PROCESSES = true;
    public static final Boolean DEFAULT_LOG_THREADS = true;
    public static final Boolean DEFAULT_LOG_PROPS = true;

    public static final Boolean DEFAULT_LOG_NETWORK_INTERFACES = true;
    public static final Boolean DEFAULT_LOG_NETWORK_ROUTES = true;
    public static final Boolean DEFAULT_LOG_NETWORK_CONN = true;
    public static final Boolean DEFAULT_LOG_NETWORK_WIFI = true;
    public static final Boolean DEFAULT_LOG_NETWORK_NETUSE = true;

    public static final Boolean DEFAULT_LOG_FILESYSTEM = true;
    public static final Boolean DEFAULT_LOG_DISK_USAGE = true;
    public static final Boolean DEFAULT_LOG_DISK_STATS = true;

    /**
     * Bundle key read from a PUSH_EVENT message's data, which is only logged.
     */
    public static final String EVENT_MSG_KEY = "EventMsg";

    private static Runtime runtime = Runtime.getRuntime();

    private MonitorHandler mHandler = null;
    /**
     * Set to true on the looper thread once mHandler and the config fields are ready; read by
     * callers after waiting on mLockObject.
     */
    private Boolean mHandlerReady = false;
    private RxLoggerPluginService mPluginService = null;
    private Object mLockObject = new Object();

    /**
     * Directory for snapshot files, always ending in "/" once run has normalised it, so file names
     * can be appended directly.
     */
    String storage_dir = null;
    /**
     * File name prefix; deleteOldSnapshotFiles treats any file starting with it as a snapshot.
     */
    String mainfile = null;
    int timeToKeep = DEFAULT_TIME_TO_KEEP;
    int interval = DEFAULT_LOG_INTERVAL;

    Bundle config = null;

    private IPrivilegedCommandRunner mProxyRunner = null;
    /**
     * Result of bindService in the constructor; when true, run waits for the proxy connection
     * before starting the loop.
     */
    private boolean mBindPending = false;
    private Object mProxyBoundLockObj = new Object();
    /**
     * Writer of the snapshot file being built; GetSnapshot opens it and sets it back to null in
     * its finally block, and the disk-size callbacks check it for null.
     */
    BufferedWriter writer = null;

    /**
     * On connect, runs a trial command through the proxy; a -1 pid or a RemoteException drops the
     * proxy and unbinds, so runCommand falls back to Runtime.exec. Either way it wakes run, which
     * may be waiting up to 10 s on mProxyBoundLockObj.
     */
    private ServiceConnection mProxyRunnerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "SnapshotTask::onServiceConnected");
            mProxyRunner = IPrivilegedCommandRunner.Stub.asInterface(service);
            if (mProxyRunner != null) {
                try {
                    if (mProxyRunner.execute("/system/bin/date") == -1) {
                        mProxyRunner = null;
                        mPluginService.unbindService(mProxyRunnerConnection);
                    } else {
                        Log.i(TAG,"mProxyRunner connected");
                    }
                } catch (RemoteException ex) {
                    mProxyRunner = null;
                    mPluginService.unbindService(mProxyRunnerConnection);
                }
                synchronized (mProxyBoundLockObj) {
                    mProxyBoundLockObj.notify();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mProxyRunner = null;
        }
    };

    /**
     * Binds to the privileged command proxy only when the plugin is not installed as a system app;
     * a failed bind is logged and the proxy stays null.
     */
    public SnapshotTask(RxLoggerPluginService pluginService) {
        if (!pluginService.SystemInstalled()) {
            try {
                mBindPending = pluginService.bindService(new Intent(IPrivilegedCommandRunner.class.getName()), mProxyRunnerConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e2) {
                Log.w(TAG, "Could not bind to proxy service");
                pluginService.unbindService(mProxyRunnerConnection);
            }
        }
        mPluginService = pluginService;
    }

    /**
     * Prunes snapshot files in storage_dir. A file goes when it is older than timeToKeep seconds
     * plus 100 ms and more snapshots remain than one retention period can produce; e.g. with
     * 172800 s and a 1800000 ms interval the cap is 172800000 / 1800000 = 96 files. Empty snapshot
     * files older than 10 s go regardless of the cap.
     */
    void deleteOldSnapshotFiles() {
        File dir = new File(storage_dir);
        File[] directoryListing = dir.listFiles();
        int snapsFound = 0;
        if (directoryListing != null) {
            //Find out how many snapshot files we have, as some other files might be in this directory
            for (File child : directoryListing) {
                if (child.getName().startsWith(mainfile)) {
                    snapsFound++;
                }
            }
            for (File child : directoryListing) {
                if (child.getName().startsWith(mainfile)) {
                    Date creationTime = new Date(child.lastModified());
                    Date currDate = new Date();
                    long diff = currDate.getTime() - creationTime.getTime();
                    Log.i(TAG, "file age for " + child.getName() + " is " + diff);
                    // snapsFound drops with each deletion, so once the count reaches the cap the
                    // remaining old files are kept even if they are past their age.
                    if ((diff > ((timeToKeep * 1000) + 100)) && snapsFound > (timeToKeep * 1000 / interval)) {
                        Log.i(TAG, "Delete:" + child.getAbsolutePath());
                        child.delete();
                        snapsFound--;
                    } else if (child.length() == 0 && diff > (10000)) {
                        Log.i(TAG, "Deleted Snapshot file" + child.getAbsolutePath() + " because size is zero:");
                        child.delete();
                        snapsFound--;
                    }
                }
            }
        }
    }

    /**
     * Looper.prepare must run before the MonitorHandler is built so the handler attaches to this
     * thread's queue; Looper.loop then blocks until a STOP message or requestStop quits it.
     */
    @Override
    public void run() {
        setName("Snapshot-Looper-Thread(" + android.os.Process.myTid() + ")");
        Log.d(TAG, "Monitor thread starting");
        Looper.prepare();

        mHandler = new MonitorHandler(this);

        config = mPluginService.getConfig();
        interval = config.getInt(LOG_INTERVAL, DEFAULT_LOG_INTERVAL);
        // The handler keeps its own copy of the interval for rescheduling, while the field copy
        // feeds the file-count cap in deleteOldSnapshotFiles.
        mHandler.set_log_interval(config.getInt(LOG_INTERVAL, DEFAULT_LOG_INTERVAL));
        storage_dir = config.getString(LOG_PATH);
        if (storage_dir == null) {
            storage_dir = DEFAULT_LOG_PATH;
        }
        if (!storage_dir.endsWith("/")) {
            storage_dir = storage_dir.concat("/");
        }
        mainfile = config.getString(LOG_FILENAME);
        if (mainfile == null) {
            mainfile = DEFAULT_LOG_FILENAME;
        }
        timeToKeep = config.getInt(TIME_TO_KEEP, DEFAULT_TIME_TO_KEEP);
        // Pruning happens before the ready flag is set, so leftovers from earlier runs are cleared
        // before any new snapshot is requested.
        deleteOldSnapshotFiles();

        Log.d(TAG, "Starting Snapshot...");

        // Signals waiters on getLockObject that getHandler now returns a usable handler.
        synchronized (mLockObject) {
            mHandlerReady = true;
            mLockObject.notify();
        }

        // Waiting here, before loop starts, means queued snapshot messages are not processed until
        // the proxy connects or 10 s pass, so the first snapshot can already use the proxy.
        if (mBindPending) {
            synchronized (mProxyBoundLockObj) {
                if (mProxyRunner == null) {
                    try {
                        mProxyBoundLockObj.wait(10000);
                    } catch (InterruptedException ie) {
                        Log.d(TAG,"Wait for proxy bind interrupted");
                    }
                }
            }
        }
        Looper.loop();
        Log.d(TAG, "Monitor thread exiting");
    }

    /**
     * Writes one section header line, tag, space, section name and CRLF, to the writer field that
     * GetSnapshot has opened, so it only works while a snapshot file is open.
     */
    void printTag (String tag, String section, Writer out) throws IOException {
        String full = (tag + LOG_SECTION_SPACING + section + "\r\n");
        writer.write(full);
    }

    /**
     * Builds one snapshot file named mainfile plus dateTime plus ".txt" in storage_dir and returns
     * that name, or null if mainfile is unset or any exception escaped. Sections are written in a
     * fixed order, each only when its config flag is true, and snapshotsLogged counts the sections
     * attempted, not the ones that produced output.
     */
    private String GetSnapshot() {
        String bn = null;
        if (mainfile != null) {
            int snapshotsLogged = 0; //Items are sections
            bn = mainfile + dateTime() + ".txt";
            String fullPath = storage_dir + bn;

            final File dir = new File(fullPath);
            File parent = dir.getParentFile();
            // Creates storage_dir if needed; FileOutputStream would fail on a missing directory.
            parent.mkdirs();

            try{
                final String section_tag = config.getString(LOG_SECTION_TAG, DEFAULT_SECTION_TAG);
                // Opens with truncation, so a second snapshot with the same second-resolution name
                // replaces the first.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fullPath)));

                Date date = new Date();
                String s = "Date/Time: " + date.toString()+"\r\n";
                writer.write(s);

                StringBuilder deviceInfo = new StringBuilder();
                deviceInfo.append("DEVICE: ").append(Build.DEVICE).append("   ");
                deviceInfo.append("ANDROID VERSION: ").append(Build.VERSION.RELEASE).append("   ");
                deviceInfo.append("BUILD ID: ").append(Build.ID).append("   ");
                deviceInfo.append("BOOTLOADER: ").append(Build.BOOTLOADER).append("   ");
                deviceInfo.append("VERSION.CODENAME: ").append(Build.VERSION.CODENAME).append("   ");
                deviceInfo.append("\r\n\r\n");
                writer.write(deviceInfo.toString());

                // If section needs logged, write tag first and increment item count
                if (config.getBoolean(LOG_TOP, DEFAULT_LOG_TOP)) {
                    printTag(section_tag, LOG_TOP, writer);
                    snapshotsLogged++;
                    // Runs locally; only the dumpsys sections pass tryProxy true and can use the
                    // privileged proxy.
                    runCommand("top -n 1 -d 1 -m 30 -t", false, writer);
                }

                if (config.getBoolean(LOG_CPUINFO, DEFAULT_LOG_CPUINFO)) {
                    printTag(section_tag, LOG_CPUINFO, writer);
                    snapshotsLogged++;
                    runCommand("dumpsys cpuinfo", true, writer);
                }
                if (config.getBoolean(LOG_MEMINFO, DEFAULT_LOG_MEMINFO)) {
                    printTag(section_tag, LOG_MEMINFO, writer);
                    snapshotsLogged++;
                    runCommand("dumpsys meminfo -a", true, writer);
                }
                if (config.getBoolean(LOG_BATTERY,DEFAULT_LOG_BATTERY) ) {
                    printTag(section_tag, LOG_BATTERY, writer);
                    snapshotsLogged++;
                    String batCommand = "dumpsys batterystats";
                    // Before KitKat the battery service is dumped as batteryinfo instead of
                    // batterystats.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) batCommand = "dumpsys batteryinfo";
                    runCommand(batCommand,true,writer);
                }
                if (config.getBoolean(LOG_WAKELOCKS, DEFAULT_LOG_WAKELOCKS)) {
                    printTag(section_tag, LOG_WAKELOCKS, writer);
                    snapshotsLogged++;
                    runCommand("cat /proc/wakelocks", false, writer);
                }
                if (config.getBoolean(LOG_TIS,DEFAULT_LOG_TIS)) {
                    printTag(section_tag, LOG_TIS, writer);
                    snapshotsLogged++;
                    runCommand("cat /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state",false,writer);
                }
                if (config.getBoolean(LOG_PROCESSES,DEFAULT_LOG_PROCESSES)) {
                    printTag(section_tag, LOG_PROCESSES, writer);
                    snapshotsLogged++;
                    runCommand("ps -p",false,writer);
                }
                if (config.getBoolean(LOG_THREADS, DEFAULT_LOG_THREADS)) {
                    printTag(section_tag, LOG_THREADS, writer);
                    snapshotsLogged++;
                    runCommand("ps -t -p -P",false,writer);
                }
                if (config.getBoolean(LOG_PROPS, DEFAULT_LOG_PROPS)) {
                    printTag(section_tag, LOG_PROPS, writer);
                    snapshotsLogged++;
                    runCommand("getprop",false,writer);
                }

                if (config.getBoolean(LOG_NETWORK_INTERFACES, DEFAULT_LOG_NETWORK_INTERFACES)) {
                    printTag(section_tag, LOG_NETWORK_INTERFACES, writer);
                    snapshotsLogged++;
                    runCommand("netcfg",false,writer);
                }
                if (config.getBoolean(LOG_NETWORK_ROUTES, DEFAULT_LOG_NETWORK_ROUTES)) {
                    printTag(section_tag, LOG_NETWORK_ROUTES, writer);
                    snapshotsLogged++;
                    s = "cat /proc/net/route";
                    runCommand(s,false,writer);
                }
                if (config.getBoolean(LOG_NETWORK_CONN,DEFAULT_LOG_NETWORK_CONN) ) {
                    printTag(section_tag, LOG_NETWORK_CONN, writer);
                    snapshotsLogged++;
                    runCommand("dumpsys connectivity", true, writer);
                }
                if (config.getBoolean(LOG_NETWORK_WIFI,DEFAULT_LOG_NETWORK_WIFI) ) {
                    printTag(section_tag, LOG_NETWORK_WIFI, writer);
                    snapshotsLogged++;
                    runCommand("dumpsys wifi", true, writer);
                }

                if (config.getBoolean(LOG_NETWORK_NETUSE,DEFAULT_LOG_NETWORK_NETUSE) ) {
                    printTag(section_tag, LOG_NETWORK_NETUSE, writer);
                    snapshotsLogged++;
                    // Writes CSV lines directly instead of running a command.
                    GetAppNetworkUsage(writer);
                }

                if (config.getBoolean(LOG_FILESYSTEM,DEFAULT_LOG_FILESYSTEM) ) {
                    printTag(section_tag, LOG_FILESYSTEM, writer);
                    snapshotsLogged++;
                    s = "df";
                    runCommand(s,false,writer);
                }
                if (config.getBoolean(LOG_DISK_USAGE,DEFAULT_LOG_DISK_USAGE)) {
                    printTag(section_tag, LOG_DISK_USAGE, writer);
                    snapshotsLogged++;
                    // Writes through the writer field and may wait up to about a second for
                    // package size callbacks.
                    GetAppsDiskUsage();
                }
                if (config.getBoolean(LOG_DISK_STATS,DEFAULT_LOG_DISK_STATS) ) {
                    printTag(section_tag, LOG_DISK_STATS, writer);
                    snapshotsLogged++;
                    runCommand("dumpsys usagestats", true, writer);
                }

                mPluginService.publishLogMessage("Created " + bn);
                // Pruning after each new file keeps the directory within the retention rules while
                // the task runs.
                deleteOldSnapshotFiles();
            } catch(Exception e) {
                Log.e(TAG, "Exception writing snapshot file:" + e.getMessage());
                // A failure midway leaves the partly written file on disk, but the caller receives
                // null.
                bn = null;
            } finally {
                Log.i(TAG,"Snapshot to:["+String.valueOf(bn)+"] logged "+snapshotsLogged+" items.");
                try{if(writer != null)writer.close();}
                catch(IOException e) { }
                // Clearing the field makes late disk-size callbacks skip their writes instead of
                // using a closed writer.
                writer = null;
            }
        }
        return bn;
    }

    /**
     * Runs cmd and appends its output, prefixed by the command line and followed by a blank line,
     * to writer. With tryProxy and a connected proxy the command runs through the proxy and its
     * output is read with ProxyRunnerReader; otherwise it runs through Runtime.exec. All
     * exceptions are logged and swallowed so one failing section does not stop the snapshot.
     */
    private void runCommand(String cmd, Boolean tryProxy, Writer writer) {
        Process proc = null;
        BufferedReader reader = null;
        int proxyPid = -1;

        try {
            if (mProxyRunner != null && tryProxy == true) {
                proxyPid = mProxyRunner.execute(cmd);
                if (proxyPid == -1) {
                    throw new IOException("Exception launching process for cmd: " + cmd);
                }
                // Waits on the proxy process, with 3000 as the timeout argument, before reading
                // its output.
                mProxyRunner.wait(proxyPid, 3000);
                reader = new BufferedReader(new ProxyRunnerReader(mProxyRunner, proxyPid));
            } else {
                proc = runtime.exec(cmd);
                reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            }
            StringBuilder outputBuf = new StringBuilder();
            String line;
            outputBuf.append(cmd + "\r\n");

            while ((line = reader.readLine()) != null) {
                outputBuf.append(line + "\r\n");
            }
            // Heap headroom check: memFree is the max heap minus what is currently in use. Output
            // is written only when headroom exceeds five times the buffer length; e.g. a
            // 2,000,000-char buffer needs more than 10,000,000 free, otherwise the section stays
            // empty after its tag.
            long memAlloc = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            long memFree = Runtime.getRuntime().maxMemory()  - memAlloc;
            if (memFree > (outputBuf.length() * 5)) {
                if (outputBuf.length() > 0) {
                    outputBuf.append("\r\n");
                    writer.write(outputBuf.toString());
                }
            } else {
                Log.d(TAG, "Possible OOM with writing command " + cmd + " so we are skipping this write to avoid the issue");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception:" + ex.getMessage() + " during snapshot: " + cmd, ex);
        } finally {
            // For a local process, waits for it to finish if exitValue shows it still running,
            // then destroys it.
            if (proc != null) {
                try {
                    proc.exitValue();
                } catch (IllegalThreadStateException e) {
                    try {
                        proc.waitFor();
                    } catch (InterruptedException e1) {
                    }
                }
                proc.destroy();
            } else if (proxyPid != -1 && mProxyRunner != null){
                try {
                    // For a proxy process, asks the proxy to end it with 100 as the second
                    // argument; failures are ignored.
                    mProxyRunner.exit(proxyPid, 100);
                } catch (Exception ex) {

                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Null until run has created the handler; check isHandlerReady under getLockObject first.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Runs on the snapshot thread's looper. It holds the task through a WeakReference and drops
     * messages once the task has been collected.
     */
    static class MonitorHandler extends Handler {
        private int log_interval = DEFAULT_LOG_INTERVAL;
        private final WeakReference<SnapshotTask> mMonitorTask;

        public MonitorHandler(SnapshotTask snapshot) {
            mMonitorTask = new WeakReference<SnapshotTask>(snapshot);
        }


        public void set_log_interval(int interval) {
            log_interval = interval;
        }

        @Override
        public void handleMessage (Message msg) {
            SnapshotTask task = mMonitorTask.get();
            if (task == null) {
                Log.w(TAG, "null task.");
                return;
            } else {
                switch(msg.what) {
                    // Each handled TAKE_SNAPSHOT queues exactly one more after log_interval,
                    // counted from the end of the snapshot, so every TAKE_SNAPSHOT sent from
                    // outside starts its own repeating chain until the looper quits.
                    case TAKE_SNAPSHOT:
                        long startTime = SystemClock.uptimeMillis();
                        task.GetSnapshot();
                        long endTime = SystemClock.uptimeMillis();
                        Log.i(TAG,"Snapshot took: "+(endTime-startTime) + " ms nxt in:"+log_interval+"ms");
                        Message m = new Message();
                        m.what = TAKE_SNAPSHOT;
                        sendMessageDelayed(m,log_interval);
                        break;
                    case PUSH_EVENT:
                        Bundle b = msg.getData();
                        Log.d(TAG, "Got push event message: " + b.getString(EVENT_MSG_KEY));
                        break;
                    case STOP:
                        // Prunes before quitting; requestStop quits without pruning.
                        task.deleteOldSnapshotFiles();
                        Log.d(TAG, "STOP");
                        getLooper().quit();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Formats the current local time with second resolution, prefixed by an underscore, for use in
     * snapshot file names.
     */
    private String dateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("_yyMMdd_HHmmss");
        return sdf.format(Calendar.getInstance().getTime());
    }
    // Call to stop the handler.
    public void requestStop() {
        mHandler.getLooper().quit();
    }

    public Boolean isHandlerReady() {
        return mHandlerReady;
    }

    public Object getLockObject() {
        return mLockObject;
    }

    /**
     * Count of package size requests still awaiting their callback, shared between
     * GetAppsDiskUsage and the binder callbacks.
     */
    int numOfPkgs = 0;

    /**
     * Writes a CSV table of running process name, received bytes and sent bytes. Counts come from
     * TrafficStats by uid, so processes sharing a uid show the same totals. Returns -1 when writer
     * is null and 0 otherwise; a failed row write is printed and the loop goes on to the next row.
     */
    private int GetAppNetworkUsage(BufferedWriter writer) {
        int linesWritten = -1;
        if(writer != null) {
            class ProcList{
                String appName;
                long bytesReceived;
                long bytesSent;
            }

            ActivityManager activityManager = (ActivityManager) mPluginService.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

            int listSize = procInfos.size();
            // The list is filled in two passes: objects are created first, then populated from the
            // matching RunningAppProcessInfo entry.
            ProcList[] myProcList = new ProcList[listSize];
            for(int i = 0; i<listSize; i++) {
                myProcList[i] = new ProcList();
            }
            for(int i = 0; i<listSize; i++) {
                int myUid = procInfos.get(i).uid;
                myProcList[i].appName = procInfos.get(i).processName;
                myProcList[i].bytesReceived = TrafficStats.getUidRxBytes(myUid);
                myProcList[i].bytesSent = TrafficStats.getUidTxBytes(myUid);
            }

            try {
                writer.write("Application,Rx Bytes,Tx Bytes\r\n");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            for(int i = 0; i<listSize; i++) {
                try {
                    writer.write(myProcList[i].appName+","+myProcList[i].bytesReceived+","+myProcList[i].bytesSent+"\r\n");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                writer.write("\r\n");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            linesWritten = 0;
        }
        return linesWritten;
    }

    /**
     * Requests code, data and cache sizes for every installed package through the reflected
     * getPackageSizeInfo call. Results arrive on binder callbacks, each writing one CSV line to
     * the writer field, so the output order follows callback order, not the package list. The
     * method then waits at most 1000 ms on mPluginService for the last callback's notify before
     * ending the table.
     */
    private int GetAppsDiskUsage() {
        int linesWritten = -1;
        PackageManager pm = mPluginService.getPackageManager();
        List<ApplicationInfo> pkgAppsList = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // One fair permit, so callbacks arriving on different binder threads write their lines and
        // update numOfPkgs one at a time.
        final Semaphore codeSizeSemaphore = new Semaphore(1, true);
        numOfPkgs = 0;

        try {
            writer.write("\r\nPkg,Code,Data,Cache\r\n");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        for(ApplicationInfo app:pkgAppsList){
            try {
                Method getPackageSizeInfo = null;
                getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                // Counted before the call, so the count includes each request that was started,
                // and the callback that brings it to zero sends the notify.
                numOfPkgs++;
                getPackageSizeInfo.invoke(pm, app.packageName,
                        new IPackageStatsObserver.Stub() {
                            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                                try {
                                    codeSizeSemaphore.acquire();
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }

                                try {
                                    // Skips the write once GetSnapshot has closed the file and
                                    // cleared the field, which happens when a callback arrives
                                    // after the 1000 ms wait.
                                    if (writer != null)
                                        writer.write(pStats.packageName + "," + pStats.codeSize + "," + pStats.dataSize + "," + pStats.cacheSize + "\r\n");
                                } catch (IOException e) {
                                    Log.e(TAG, "Error writing to BufferdWriter in snapshot task", e);
                                }
                                numOfPkgs--;
                                if (numOfPkgs == 0) {
                                    synchronized (mPluginService) {
                                        mPluginService.notify();
                                    }
                                }
                                codeSizeSemaphore.release();
                            }
                        }
                );
            } catch (Exception e) {
                codeSizeSemaphore.release();
                e.printStackTrace(System.err);
            }
        }
        // Returns after the notify or after 1000 ms, whichever comes first; sizes reported later
        // are not in this snapshot.
        try {
            synchronized (mPluginService) {
                mPluginService.wait(1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            writer.write("\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        linesWritten = 0;
        return linesWritten;
    }

    /**
     * Maps each of the 17 section names to its header text as printTag would print it for the
     * given tag, without the trailing CRLF, e.g. "Top" maps to "#@# Top" for the default tag.
     */
    public static HashMap<String,String> getSectionInfo (String tag) {

        HashMap<String,String> sections = new HashMap<String, String>(20);
        sections.put(LOG_TOP, tag + " " + LOG_TOP);
        sections.put(LOG_CPUINFO, tag + " " + LOG_CPUINFO);
        sections.put(LOG_MEMINFO, tag + " " + LOG_MEMINFO);
        sections.put(LOG_BATTERY, tag + " " + LOG_BATTERY);
        sections.put(LOG_WAKELOCKS, tag + " " + LOG_WAKELOCKS);
        sections.put(LOG_TIS, tag + " " + LOG_TIS);
        sections.put(LOG_PROCESSES, tag + " " + LOG_PROCESSES);
        sections.put(LOG_THREADS, tag + " " + LOG_THREADS);
        sections.put(LOG_PROPS, tag + " " + LOG_PROPS);
        sections.put(LOG_NETWORK_INTERFACES, tag + " " + LOG_NETWORK_INTERFACES);
        sections.put(LOG_NETWORK_ROUTES, tag + " " + LOG_NETWORK_ROUTES);
        sections.put(LOG_NETWORK_CONN, tag + " " + LOG_NETWORK_CONN);
        sections.put(LOG_NETWORK_WIFI, tag + " " + LOG_NETWORK_WIFI);
        sections.put(LOG_NETWORK_NETUSE, tag + " " + LOG_NETWORK_NETUSE);
        sections.put(LOG_FILESYSTEM, tag + " " + LOG_FILESYSTEM);
        sections.put(LOG_DISK_USAGE, tag + " " + LOG_DISK_USAGE);
        sections.put(LOG_DISK_STATS, tag + " " + LOG_DISK_STATS);
        return sections;
    }
}
