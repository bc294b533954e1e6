package com.symbol.rxlogger.kernellogs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;
import com.symbol.rxlogger.main.LogFileHandler;
import com.symbol.rxlogger.main.ProxyRunnerReader;
import com.symbol.rxlogger.main.Utility;
import com.symbol.rxlogger.plugininterface.RxLoggerPluginService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

/**
 * Thread with its own Looper. It handles WRITE_KERNEL (periodic drain), CREATE_KERNEL_LOG_PROC
 * (open the kernel log source) and STOP (quit the looper).
 */
public class KernelLogTask extends Thread
{
    public static final String TAG= "KernelLogTask";

    //defaults
    public static final String DEFAULT_LOG_PATH             = Utility.getStoragePath().getPath()+"/RxLogger/";
    /**
     * Size in KB, passed to LogFileHandler as the per-file limit.
     */
    public static final int DEFAULT_KERNEL_LOG_SIZE         = 512; //kB
    public static final String DEFAULT_KERNEL_LOG_FILENAME  = "KLog";

    /**
     * 30 * 1000 = 30000 ms between drains. It is also the cap on time spent reading in one drain.
     */
    public static final int DEFAULT_KERNEL_LOG_INTERVAL     = 30 * 1000;
    /**
     * 1024*1024 = 1,048,576 characters buffered per drain before a flush.
     */
    public static final int DEFAULT_BUFFER_MAX              = 1024*1024;
    
    //config items
    public static final String KERNEL_LOG_SIZE      = "Max Kernel Log Size (KB)";
    public static final String KERNEL_LOG_FILENAME  = "Kernel Log Filename";
    public static final String KERNEL_LOG_INTERVAL  = "Kernel Log Interval (msec)";
    public static final String LOG_PATH             = "Log Path";
    public static final String KERNEL_LOG_COUNT     = "Kernel Log File Count";
    
    //messages we understand
    public static final int WRITE_KERNEL      = 0x00;
    public static final int STOP              = 0x01;
    public static final int CREATE_KERNEL_LOG_PROC = 0x02;

    /**
     * Static, so a later task's close() can stop the klogger started by an earlier task. -1 means
     * none is recorded.
     */
    private static int kernel_log_pid   = -1;
    public static final String KLOGGER = "klogger";

    /**
     * Static and shared by all instances; close() in a new task closes the reader left by the
     * previous one.
     */
    private static BufferedReader kernel_log_reader = null;

    private static class MonitorHandler extends Handler{

        /**
         * Weak, so a queued message does not keep the task reachable. get() returns null once the
         * task is collected.
         */
        private final WeakReference<KernelLogTask> mMonitorTask;

        private int kernel_log_interval = DEFAULT_KERNEL_LOG_INTERVAL;

        public MonitorHandler(KernelLogTask kernellog)
        {
            mMonitorTask = new WeakReference<KernelLogTask>(kernellog);
        }

        public void set_main_interval(int interval)
        {
            kernel_log_interval = interval;
        }

        @Override
        public void handleMessage(Message msg)
        {
            Log.i(TAG,"MSG:"+msg);
            switch(msg.what)
            {
                case WRITE_KERNEL:
                    // An interval of 0 or less turns periodic writes off; the first WRITE_KERNEL
                    // then does nothing.
                    if (kernel_log_interval > 0)
                    {
                        Message writeDataMessage = Message.obtain(null, WRITE_KERNEL);
                        mMonitorTask.get().WriteKernelLog(kernel_log_interval);
                        // Rescheduled after the write, so the period is the interval plus the time
                        // the write took.
                        sendMessageDelayed(writeDataMessage, kernel_log_interval);
                    }
                    break;
                case CREATE_KERNEL_LOG_PROC:
                    mMonitorTask.get().CreateKernelLogProc(msg.getData().getString(KernelLogPlugin.KLOGGER_FILENAME_KEY));
                    break;
                case STOP:
                    // Quitting makes Looper.loop() return in run(); delayed WRITE_KERNEL messages
                    // still queued are dropped.
                    getLooper().quit();
                    break;
                default:
                    Log.w(TAG,"Got default message");
            }
        }
    }

    private RxLoggerPluginService service = null;
    private MonitorHandler mHandler = null;
    /**
     * Written under mLockObject in run(), and polled under the same lock by pluginStart.
     */
    private Boolean mHandlerReady = false;
    private Object mLockObject = new Object();

    //keep track of the priv command runner
    private IPrivilegedCommandRunner mProxyRunner = null;

    //Diag Daemon related
    private LocalSocket ls;
    private String dir;

    //log file
    private LogFileHandler kernel_log = null;
    /**
     * Constructor for our monitor is just a normal handler with a few other bells
     * our service reference is just to provide a reverse link
     * @param s the plugin service that created this (so we can use it's features to get config data and things like that)
     * @param d the app data directory
     */
    public KernelLogTask(KernelLogPlugin plugin, String dataDir)
    {
        setName("KernelLogTask["+getId()+"]"); //give it a sensible name
        service = plugin;
        // Snapshot of the runner; reconnects after construction do not reach this task.
        mProxyRunner = plugin.getPrivilegedCommandRunner();
        dir = dataDir;
    }

    /**
     * Since this is a thread we run our loop here, the handler will handle messages as required
     * (in theory) and quit when we tell them 
     */
    @Override
    public void run()
    {
        Log.d(TAG,"Monitor thread starting:"+getId());

        // Must come before the handler is created, so the handler binds to this thread's looper.
        Looper.prepare();

        mHandler = new MonitorHandler(this);

        //extract the required config items
        Bundle config = service.getConfig();

        mHandler.set_main_interval(config.getInt(KERNEL_LOG_INTERVAL, DEFAULT_KERNEL_LOG_INTERVAL));

        //find if we're enabled
        Boolean kernelLogEnabled = config.getBoolean("Enable Plugin", false);

        //get the path location
        String storage_dir = config.getString(LOG_PATH);
        if (null == storage_dir)
        {
            // default is internal storage
            storage_dir = DEFAULT_LOG_PATH;
        }
        // make sure it ends in / at least...
        if (!storage_dir.endsWith("/"))
        {
            // Example: "/sdcard/RxLogger" becomes "/sdcard/RxLogger/", and with the default name
            // the base is "/sdcard/RxLogger/KLog".
            storage_dir = storage_dir + "/";
        }

        //create the log file handler
        String klogfile = config.getString(KERNEL_LOG_FILENAME);
        if (null == klogfile)
        {
            klogfile = DEFAULT_KERNEL_LOG_FILENAME;
        }
        klogfile = storage_dir + klogfile;

        if (kernelLogEnabled)
        {
        	// Created only when enabled; when disabled, pluginStart sends no WRITE_KERNEL that
        	// would use it.
        	kernel_log = new LogFileHandler(klogfile, null, ".txt", config.getInt(KERNEL_LOG_COUNT, 2), config.getInt(KERNEL_LOG_SIZE, DEFAULT_KERNEL_LOG_SIZE)); 
        }

        //tell whoever is interested we are ready to handle messages
        synchronized (mLockObject)
        {
        	// Set before notify; the waiter in pluginStart checks this flag, not the wakeup.
        	mHandlerReady = true;
        	mLockObject.notify();
        }
        
        try
        {
            // Runs before looping so that klogger processes and readers left by an earlier run are
            // gone before CREATE starts a new one.
            close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return;
        }

        //tell the handler to loop
        // looper now runs but this must be sent to it...
        Looper.loop();
        
        //clean up the log file handler
        if (null != kernel_log)
        {
            kernel_log.close();
        }

        //ensure all extra resources are cleaned
        close();

        Log.d(TAG,"Monitor thread exiting:"+getId());
    }

    /**
     * Clean up the main stuff
     */
    private void close()
    {
        Process psProc = null;
        BufferedReader r = null;

        try
        {
            // Stops the recorded klogger through the runner, waiting up to 100 ms, then clears the
            // pid.
            if (kernel_log_pid != -1 && mProxyRunner != null)
            {
                try
                {
                    mProxyRunner.exit(kernel_log_pid, 100);
                    kernel_log_pid = -1;
                } catch (Exception e) {}
            }

            // ps output begins with a header line, which is read and discarded below.
            psProc = Runtime.getRuntime().exec("ps "+KLOGGER);
            psProc.waitFor();
            r = new BufferedReader(new InputStreamReader(psProc.getInputStream()));
            // skip the header line
            String line = r.readLine();
            String[] toks;
            String pid;
            while((line=r.readLine()) != null)
            {
                // Splits on runs of spaces: toks[0] is the user and toks[1] the pid, in ps's
                // column order.
                toks = line.split("  *");
                pid= toks[1];
                 
                //kill any instances, skipping zombies
                if ( line.matches(".*\\s+Z\\s+klogger.*"))
                {
                    Log.w(TAG,"*Zombie:pid:"+pid);
                    continue;
                }
                
                if (mProxyRunner!=null)
                {
                    final String KILL_CMD = "kill -9 ";
                    //only kill processes created by 'us'
                    //who ps says is the root user
                    try
                    {
                        // Only root-owned instances are killed through the runner.
                        if (toks[0].contentEquals("root"))
                        {
                            Log.i(TAG, "Killing "+KLOGGER+" pid:" + pid);
                            int proc = mProxyRunner.execute(KILL_CMD + pid);
                            // -1 is treated as no process started, so there is nothing to wait on.
                            if (proc != -1)
                            {
                                //wait for it to complete
                                mProxyRunner.exit(proc, 1000);
                            }
                            Log.i(TAG, "...done");
                        }
                    }
                    catch (Exception e)
                    {
                        Log.d(TAG, "Exception killing "+KLOGGER);
                    }
                }
                else
                {
                    // Without a runner, killProcess only affects processes this app is allowed to
                    // signal.
                    android.os.Process.killProcess(Integer.parseInt(pid));
                }
            }
        }
        catch (IOException ioExc)
        {
            ioExc.printStackTrace();
        } catch (InterruptedException interExc)
        {
            interExc.printStackTrace();
        } finally
        {
            if (r != null)
            {
                Log.d(TAG,"Close buffered reader");
                try
                {
                    r.close();
                } catch (Exception e)
                {
                    Log.w(TAG,"Exception closing buffered reader:"+e.getMessage());
                }
            }
            if (psProc != null)
            {
                Log.d(TAG,"Destroy ps process");
                psProc.destroy();
            }
        }

        if (null != kernel_log_reader)
        {
            Log.d(TAG,"Close kernel reader");
            try
            {
                kernel_log_reader.close();
            } catch (Exception e)
            {
                Log.w(TAG, "Exception closing log reader:" + e.getMessage());
            }
        }

        if (null != ls)
        {
            // Close the local socket
            try
            {
                ls.close();
            } catch (IOException e)
            {
                Log.e(TAG, "Error Closeing diagdaemon socket", e);
            }

        }
    }
    /**
     * Get a handle to the handler
     * @return our handler
     */
    public Handler getHandler()
    {
        return mHandler;
    }

    /**
     * The outside world can request a stop (although it would be faster to tell the looper to just quit)
     */
    public void requestStop()
    {
        // Quits directly, without a STOP message; pending messages are dropped.
        mHandler.getLooper().quit();
    }
    
    /**
     * check if the handler is ready to receive messages
     * @return the status, true means the handler is ready
     */
    public Boolean isHandlerReady()
    {
    	return this.mHandlerReady;
    }

    /**
     * Return the lock for handler ready
     */
    public Object getLockObject()
    {
    	return this.mLockObject;
    }
        
    public void CreateKernelLogProc(String kernelLogProcFilename)
    {
    	boolean deamonActive = false;
    	
    	// The daemon socket in the app data dir is preferred. When it connects, klogger is not
    	// launched.
    	if(new File(this.dir+"/KernelLogSocket").exists())
    	{
    		Log.d(TAG,"My Method: "+this.dir);
    		ls = new LocalSocket();
  
    		try
    		{
    			// The path is "<dataDir>/KernelLogSocket" in the filesystem namespace, not the
    			// abstract one.
    			ls.connect(new LocalSocketAddress(this.dir+"/KernelLogSocket", LocalSocketAddress.Namespace.FILESYSTEM));
    			InputStream stdout = ls.getInputStream();
                InputStreamReader osr = new InputStreamReader(stdout);
                kernel_log_reader = new BufferedReader(osr);

                deamonActive = true;
    		}
    		catch (IOException e)
    		{
    			Log.e(TAG, "Exception executing "+KLOGGER, e);
    		}
    	}

    	//unless we have a proxy runner (and no daemon) there is nothing for us to do
        if (null != mProxyRunner && !deamonActive)
        {
        	
            Boolean kernelLogEnabled = service.getConfig().getBoolean("Enable Plugin", false);
            try
            {
                if (kernelLogEnabled)
                {
                	Log.d(TAG, kernelLogProcFilename);
                	// Makes the extracted asset executable by its owner; exit() waits up to 1000
                	// ms for chmod to finish.
                	kernel_log_pid = mProxyRunner.execute(("chmod 744 "+kernelLogProcFilename));
                	mProxyRunner.exit(kernel_log_pid, 1000); //wait for completion
                    // The pid is kept in the static field so close() in this or a later task can
                    // stop it.
                    kernel_log_pid = mProxyRunner.execute(kernelLogProcFilename);

                    if (kernel_log_pid != -1)
                    {
                        // Reads the output of that process through the runner.
                        kernel_log_reader = new BufferedReader(new ProxyRunnerReader(
                                mProxyRunner, kernel_log_pid));
                    }
                
                   }
            }
			catch (Exception e)
			{
				 Log.e(TAG, "Exception executing "+KLOGGER, e);
			}
            
        }
    }
        
	public void WriteKernelLog(int interval)
	{
		long callTime = SystemClock.uptimeMillis();
        if (null != kernel_log_reader)
        {
        	//always write to disk
       		String line = "";
       		StringBuilder log = new StringBuilder();
       		try
       		{
       			// ready() keeps the handler thread from blocking on kernel output; only what is
       			// already available is read.
       			while(kernel_log_reader.ready() && null != (line = kernel_log_reader.readLine()))
       			{
       				// Lines are written with CRLF endings.
       				log.append(line + "\r\n");
       				// The time bound leaves any unread lines for the next drain.
       				if (SystemClock.uptimeMillis() - callTime > interval) //don't let us get in the way
       				{
       					break;
       				}

       				// The length counts characters, so a drain flushes once it passes 1,048,576
       				// chars.
       				if (log.length() > DEFAULT_BUFFER_MAX)
       				{
       					//be nice to other processes
       					Log.d(TAG,"Buffer max reached, flushing");
       					break;
       				}
       			}
       			kernel_log.publish(log.toString());
       		} 
       		catch (IOException e)
       		{
       			Log.e(TAG,"IOException writing kernel log:"+e.getMessage());
       		} 
       		catch (Exception e)
       		{
       			Log.e(TAG,"Exception writing kernel log:"+e.getMessage());
       		}
       	}
	}
}
