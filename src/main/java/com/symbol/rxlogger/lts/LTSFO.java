package com.symbol.rxlogger.lts;

import android.os.FileObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

/**
 * Observer with three modes: a startup watcher that waits for the RxLogger directory to appear, a
 * normal watcher for a rotating log pair, and a special watcher that archives the newest file of a
 * directory on change.
 */
public class LTSFO extends FileObserver {
	private static final String TAG = "LTSPlugin";
	
	private String startPath;
	private String endPath;
	private String name;
	private int index;
	private boolean dir;
	private boolean special;
	private boolean startup;
	private long latest;
	private String rxlogger_path;
	private String lts_path;
	private String mbs_path;
	
    private LTSFO nextObserver;
    private LTSPlugin plugin;
    
    /**
     * Archives are grouped per day and hour; any time from 14:00 to 14:59 lands in the same
     * "1400/" folder under that day's folder.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd/HH00/");
    
	/**
	 * When isDir is true, startpath is the parent directory being watched, and extras must hold
	 * {start path, end path, file name}; extras is ignored otherwise.
	 */
	public LTSFO(String startpath, String endpath, String fileName, int idx, boolean isDir, LTSPlugin ltsp, String[] extras, boolean isSpecial, String rxlogger, String lts, String mbs) {
		super(startpath);
		if(!isDir) {
			startPath = startpath;
			endPath = endpath;
			name = fileName;
		} else {
			startPath = extras[0];
			endPath = extras[1];
			name = extras[2];
		}
		index=idx;
		plugin = ltsp;
		dir=isDir;
		special = isSpecial;	
		latest=-1;
		rxlogger_path = rxlogger;
		lts_path = lts;
		mbs_path = mbs;
		startup=false;
	}

	/**
	 * A startup observer sets only these fields, so onEvent must always take the startup branch
	 * for it.
	 */
	public LTSFO(String basePath, LTSFO fo, String rxloggerPath, LTSPlugin ltsp, int idx) {
		super(basePath);
		startup=true;
		nextObserver = fo;
		rxlogger_path = rxloggerPath;
		plugin = ltsp;
		index = idx;
	}
	
	@Override
	public void onEvent(int event, String path) {
		// Any event under the base path rechecks for the RxLogger directory and, once it is there,
		// hands this slot to the carried observer.
		if(startup) {
			File directory = new File(rxlogger_path);
			if(directory.exists()) {
				stopWatching();
				plugin.replaceObserver(nextObserver, index);
			}
		} else if(!special) {
			// The watched file was moved, so the copy at endPath is archived, then the slot
			// switches to directory mode to see the log recreated.
			if((event & FileObserver.MOVE_SELF) > 0 && !dir) {
				//Stop File Observer, We Are Now Doing Something
				stopWatching();
				
				//GET VARIABLES TOGETHER
				String tempPath;
		        Date d = Calendar.getInstance().getTime();
		        tempPath = lts_path + mbs_path + dateFormat.format(d);
		        
		        //Create Directory's as needed
		        File f = new File(tempPath);
				f.mkdirs();
		        
				//Set The Variables For Gzip File
				String gzname = "";
				String ext = "";
				if(name.endsWith(".csv")) {
					// For CSV the core name keeps everything up to and including the first
					// underscore, e.g. "Resource_M_S_1.csv" gives "Resource_".
					gzname = name.substring(0,name.indexOf("_") + 1);
					ext = ".csv";
				} else  if(name.endsWith(".txt")) {
					// For TXT the core name ends before the first "1", e.g. "Main1.txt" gives
					// "Main", and gzipFile appends a free counter: "Main0.txt.gz", "Main1.txt.gz",
					// and so on.
					gzname = name.substring(0,name.indexOf("1"));
					ext = ".txt";
				}
				
				//GZIP File
				gzipFile(endPath, tempPath, gzname, ext, true);
				
		    	//Replace File Observer in The Array and start it up
				plugin.replaceObserver(new LTSFO(rxlogger_path, null, name, index, true, plugin, new String[]{startPath, endPath, name},false, rxlogger_path, lts_path, mbs_path), index);
			} else if((event & FileObserver.CREATE) > 0 && dir && new File(startPath).exists()) {
				//Stop File Observer, We Are Now Doing Something
				stopWatching();
				
				//The Switch Was Successful, replace this fileobserver with new normal one
				plugin.replaceObserver(new LTSFO(startPath, endPath, name, index, false, plugin, null,false, rxlogger_path, lts_path, mbs_path), index);
			}
		} else {
			if((event & FileObserver.MODIFY) > 0 || (event & FileObserver.CREATE) > 0) {					
				//Get Most Recent File In Directory and the Time Its Last Modified
				File f = new File(startPath);
				String[] list = f.list();
				String latestName = null;
				// latest persists across events, so only a file newer than the last archived one
				// is picked; if none is newer, latestName stays null and nothing is written.
				for(String m : list) {
					f = new File(startPath + "/" + m);
					long temp = f.lastModified();
					if(temp > latest) {
						latest = temp;
						latestName = m;
					}
				}

				if(	latestName != null) {
					//GET VARIABLES TOGETHER
					String tempPath;
			        Date d = Calendar.getInstance().getTime();
			        tempPath = lts_path + mbs_path + dateFormat.format(d) + name;
			        
			        //Create Directory's as needed
					f = new File(tempPath);
					f.mkdirs();
			        
			        //Determine Core Name
			        boolean start = false;
			        String gzname;
			        // Names with an underscore keep their own name and overwrite an earlier
			        // archive; other names use their first eight characters plus a counter.
			        if(latestName.contains("_")) {
				        gzname = latestName;
				        start=false;
			        } else {
				        gzname = latestName.substring(0,8);
				        start=true;
			        }
			        
			        //GZIP Latest File
					gzipFile(startPath + "/" + latestName, tempPath + "/", gzname, ".txt", start);
				}
			}	
		}	
	}
	
	/**
	 * Writes fileToZipTo + name [+ counter] + ext + ".gz"; with start true the counter is the
	 * lowest x from 0 with no existing file. Returns false if the source is not a regular file or
	 * on IOException.
	 */
	boolean gzipFile(String fileToZipFrom, String fileToZipTo, String name, String ext, boolean start) {
		boolean ret = false;
		try {
	    	File f = new File(fileToZipFrom);
	    	
            if(f.isFile()) {
                // Open the output file
                FileOutputStream out;
            	if(start) {
	    				
            		int x =0;
    
            		// Find the first unused numbered name
            		while(new File(fileToZipTo + name + x + ext + ".gz").exists())
            			x++;
            		
            		out = new FileOutputStream(fileToZipTo + name + x + ext + ".gz");
                } else {
                	out = new FileOutputStream(fileToZipTo + name + ".gz");
                }
                
                // Open the log file
                FileInputStream in = new FileInputStream(fileToZipFrom);
    
                // Create the GZIP output stream
                GZIPOutputStream gzout = new GZIPOutputStream(out);
    
                // Transfer bytes from the log file to the compressed file
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    gzout.write(buf, 0, len);
                }
    
                // Close the file and stream
                gzout.close();
                out.close();
                in.close();
                
	    		ret = true;
            } 
        } catch (IOException e) {
            e.getMessage();
            ret = false;
            }
		
		return ret;
	}
}
