/*
 * Zips the contents of the RxLogger storage folder on request and moves the archive to a push
 * directory. A broadcast carrying either BACKUP_NOW action starts takeBackupNow on a timer thread.
 * That method lists the files under COMPRESSION_SRC_DIRECTORY and writes BackupNow.zip into a
 * temporary folder. It then renames the zip to BackupNow_yyMMdd_HHmmss.zip in the directory named
 * by the PushPullClientPlugin setting in config.xml, or in the default folder when no config file
 * exists, and finally removes the temporary folder. Clients bound in the same process reach the
 * same service through LocalBinder. The static isBackupNowAvailable flag is true from onCreate
 * until onDestroy.
 */
package com.symbol.rxlogger.main;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BackupNowService extends Service
{
    public static final String TAG = "BackupNowService";

    /**
     * Every path is built once, at class load, from the root returned by Utility.getStoragePath();
     * the directory constants end in '/', so file names are appended to them directly.
     */
    public static final String CONFIG_FILENAME = Utility.getStoragePath().getPath() + "/RxLogger/config/config.xml";
    public static final String BACKUPNOW_DEFAULT_OUTPUT_DIRECTORY = Utility.getStoragePath().getPath() + "/RxLogger/";
    /**
     * The source folder and the default output folder are the same, which is why doCompress skips
     * names containing COMPRESSED_FILE_NAME: backups moved there earlier would otherwise be zipped
     * again.
     */
    public static final String COMPRESSION_SRC_DIRECTORY = Utility.getStoragePath().getPath() + "/RxLogger/";
    public static final String COMPRESS_TEMP_DEST_DIRECTORY = Utility.getStoragePath().getPath() + "/BackupNowTemp/";
    public static final String COMPRESSED_FILE_NAME = "BackupNow";
    public static final String COMPRESSED_FILE_EXT = ".zip";

    private static final String PUSHDIR_SETTING_NAME = "Local directory to push";
    private static final String PUSHPULL_PLUGIN_NAME = "PushPullClientPlugin";

    public static boolean isBackupNowAvailable = false;
    /**
     * Rebuilt by doCompress on each run; it holds paths relative to COMPRESSION_SRC_DIRECTORY.
     */
    public ArrayList<String> fileList = null;
    boolean localDebugger = true;
    static final int BUFFER_SIZE = 2048;
    /**
     * Copy buffer kept across runs; takeBackupNow is synchronized, so two backups never fill it or
     * fileList at the same time.
     */
    byte data[] = new byte[BUFFER_SIZE];

    IBinder mBinder = null;
    BroadcastReceiver mBackupReceiver = null;

    @Override
    public void onCreate()
    {
        localLog("onCreate");
        super.onCreate();
        mBinder = new LocalBinder();
        mBackupReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                localLog("inside onReceive of mBackupReceiver");
                if (intent != null)
                {
                    // The two action names match the two filters registered below.
                    if (intent.getAction().equals("com.motorolasolutions.rxlogger.intent.action.BACKUP_NOW") || intent.getAction().equals("com.symbol.rxlogger.intent.action.BACKUP_NOW"))
                    {
                        localLog("starting the backup process");
                        // The backup runs on the Timer's thread after a 5 ms delay, keeping the
                        // zip and file work off the thread that delivers the broadcast; cancelling
                        // the timer after the run ends that thread.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask()
                        {
                            public void run()
                            {
                                takeBackupNow();
                                timer.cancel();
                            }
                        }, 5);
                    }
                }
            }
        };
        // One receiver is registered for each action, and the single unregisterReceiver in
        // onDestroy removes both registrations.
        registerReceiver(mBackupReceiver, new IntentFilter("com.motorolasolutions.rxlogger.intent.action.BACKUP_NOW"));
        registerReceiver(mBackupReceiver, new IntentFilter("com.symbol.rxlogger.intent.action.BACKUP_NOW"));
        isBackupNowAvailable = true;
    }

    @Override
    public void onDestroy()
    {
        if (mBackupReceiver != null)
        {
            unregisterReceiver(mBackupReceiver);
        }
        isBackupNowAvailable = false;
        super.onDestroy();
    }

    public class LocalBinder extends Binder
    {
        public BackupNowService getServiceInstance()
        {
            return BackupNowService.this;
        }
    }

    /**
     * moveCompressedFile reads the push directory from XML only when this returns true.
     */
    public static boolean isConfigFileAvailable()
    {
        File configFile = new File(RxLoggerService.CONFIG_PATH);
        return configFile.exists();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        localLog("inside onStartCommand");
        // START_STICKY asks the system to recreate the service if its process is killed, which
        // also registers the receivers again.
        return START_STICKY;
    }

    /**
     * Recursive walk that adds each file as a path relative to the source folder and descends into
     * each directory; fileList must already be non-null, which doCompress ensures.
     */
    public void generateFileList(File source)
    {
        localLog("inside generateFileList, source is " + source);
        if (source.isFile())
        {
            fileList.add(generateFileName(source.getAbsolutePath()));
        }
        if (source.isDirectory())
        {
            String[] subFiles = source.list();
            for (String file : subFiles)
            {
                generateFileList(new File(source, file));
            }
        }
    }

    public synchronized void takeBackupNow()
    {
        localLog("inside takeBackupNow");
        // Each step runs only if the one before it succeeded; when the move fails, the zip stays
        // in the temporary folder.
        boolean compressionSuccess = doCompress();
        if (compressionSuccess)
        {
            localLog("compression is over, moved the compressed file to the temporary directory");
            boolean fileMoved = moveCompressedFile();
            if (fileMoved)
            {
                localLog("File moved successfully");
                deleteTempDir();
            }
            else
            {
                localLog("file could not be deleted, hence keeping it on temp dir - " + COMPRESS_TEMP_DEST_DIRECTORY);
            }
        }
        else
        {
            localLog("compression could not be completed");
        }
    }

    private void deleteTempDir()
    {
        localLog("inside deleteTempDir");
        File f = new File(COMPRESS_TEMP_DEST_DIRECTORY);
        // File.delete removes a directory only when it is empty, so this works only after the zip
        // has been renamed out of the folder.
        f.delete();
    }

    private boolean moveCompressedFile()
    {
        boolean isMoved = false;
        localLog("inside moveCompressedFile");
        localLog("moving the file to the RxLogger push directory");
        String outDir = BACKUPNOW_DEFAULT_OUTPUT_DIRECTORY;
        boolean configFileAvailable = isConfigFileAvailable();
        if (configFileAvailable)
        {
            // The value from the XML can be null when the plugin or setting is missing or the file
            // cannot be parsed; in that case nothing is moved and false is returned.
            outDir = getPushDirFromXml();
        }
        localLog("output directory is " + outDir);
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss");
        Date now = new Date();
        if (outDir != null)
        {
            File file = new File(COMPRESS_TEMP_DEST_DIRECTORY + COMPRESSED_FILE_NAME + COMPRESSED_FILE_EXT);
            // outDir is joined by plain concatenation, so it needs a trailing separator: "push/"
            // gives push/BackupNow_yyMMdd_HHmmss.zip, while "push" gives
            // pushBackupNow_yyMMdd_HHmmss.zip.
            isMoved = file.renameTo(new File(outDir + COMPRESSED_FILE_NAME + "_" + sdf.format(now) + COMPRESSED_FILE_EXT));
        }
        return isMoved;
    }

    private String getPushDirFromXml()
    {
        localLog("inside getPushDirFromXml");
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        String dir = null;
        File f = new File(CONFIG_FILENAME);
        Document doc;
        try
        {
            dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(f);

            // Only direct children of the root are searched; the expected shape is a Plugin
            // element with name PushPullClientPlugin that contains a Setting element with name
            // "Local directory to push" and a value attribute.
            NodeList pluginNodeList = doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < pluginNodeList.getLength(); i++)
            {
                Node pNode = pluginNodeList.item(i);

                if (pNode.getNodeType() == Node.ELEMENT_NODE && pNode.getNodeName().contentEquals("Plugin"))
                {
                    String pluginName = ((Element)pNode).getAttribute("name");
                    localLog("pluginName is " + pluginName);
                    if (pluginName.equals(PUSHPULL_PLUGIN_NAME))
                    {
                        NodeList settingNodeList = pNode.getChildNodes();
                        for (int j = 0; j < settingNodeList.getLength(); j++)
                        {
                            Node sNode = settingNodeList.item(j);
                            if (sNode.getNodeType() == Node.ELEMENT_NODE && sNode.getNodeName().contentEquals("Setting"))
                            {
                                String settingName = ((Element)sNode).getAttribute("name");
                                localLog("settingName is " + settingName);
                                if (settingName.equals(PUSHDIR_SETTING_NAME))
                                {
                                    // When several Setting elements match, the last one wins.
                                    dir = ((Element)sNode).getAttribute("value");
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Still null if parsing failed, since the exceptions can only come before the search loop,
        // or if no matching Plugin and Setting pair was found.
        return dir;
    }

    String generateFileName(String file)
    {
        // The path must start with COMPRESSION_SRC_DIRECTORY; for example,
        // COMPRESSION_SRC_DIRECTORY + "logs/a.csv" becomes "logs/a.csv".
        return file.substring(COMPRESSION_SRC_DIRECTORY.length(), file.length());
    }

    private boolean doCompress()
    {
        boolean result = false;
        // A fresh list for each run, so entries from the previous run are not zipped twice.
        fileList = new ArrayList<String>();
        generateFileList(new File(COMPRESSION_SRC_DIRECTORY));
        try
        {
            Log.d(TAG, "Backup is initiated");
            localLog("inside docompress");
            File destination_dir = new File(COMPRESS_TEMP_DEST_DIRECTORY);
            // mkdir creates only the last folder, so the storage root above it must already exist.
            if ( !destination_dir.exists())
            {
                destination_dir.mkdir();
                localLog("inside docompress, dir not existed, created one");
            }
            String outFileName = COMPRESS_TEMP_DEST_DIRECTORY + COMPRESSED_FILE_NAME +COMPRESSED_FILE_EXT;
            FileOutputStream fout = new FileOutputStream(outFileName);
            ZipOutputStream out = new ZipOutputStream(fout);
            localLog("Output file is - "+outFileName);
            for (String s : fileList)
            {
                localLog("Compressing the file - "+s);
                // This is a substring test on the relative path, so config/config.xml and every
                // BackupNow_yyMMdd_HHmmss.zip are skipped, along with any other name containing
                // either string.
                if(s.contains("config.xml") || s.contains(COMPRESSED_FILE_NAME))
                {
                    localLog("Excluding the config file and/or compressed file from the compression process -" + s);
                }
                else
                {
                    // The entry name is the relative path, so the archive keeps the subfolder
                    // layout of the source folder.
                    ZipEntry ze = new ZipEntry(s);
                    out.putNextEntry(ze);
                    FileInputStream in = new FileInputStream(COMPRESSION_SRC_DIRECTORY + s);
                    int count;
                    // Copies the file in chunks of up to 2048 bytes until read returns -1 at end
                    // of file.
                    while ((count = in.read(data)) > 0)
                    {
                        out.write(data, 0, count);
                    }
                    in.close();
                }
            }
            out.closeEntry();
            out.close();
            Log.d(TAG, "Backup is ended");
            // Reached only if every file was written and the zip closed without an IOException;
            // any exception leaves false, and takeBackupNow then skips the move.
            result = true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    private void localLog(String log)
    {
        if (localDebugger)
        {
            Log.d(TAG, log);
        }
    }
}
