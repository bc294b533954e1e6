package com.symbol.rxlogger.ui.main;

import android.app.ListFragment;
import android.os.Bundle;
import android.os.FileObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.symbol.rxlogger.main.MonitorTask;
import com.symbol.rxlogger.main.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MainLogFragment extends ListFragment {
	private static final String TAG = "MainLogFragment";

	ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter mNameValueAdapter;
	private String mPath;
	FileObserver mFileObserver;
	Object mModifyingListSync = new Object();

	/*
	 * Read the last entry in the Main Log File, 
	 * and build the tablular presentation of the data.
	 */
	void buildLatestValues(){
		String line;
		String[] names = new String[0];
		String[] values = new String[0];
		String lastentry = "";
		
		File f = new File(mPath);
		Log.i(TAG,"using: "  + mPath + " to build list. Exists:" + f.exists());
		
		BufferedReader brdr = null;
		try {
			brdr = new BufferedReader(new FileReader(mPath));
			if (null != (line = brdr.readLine())){
				/*
				 * The first line contains the names
				 * of the values that will be displayed.
				 */
				String header = line;
				/*
				 * Read the last line to get the latest values
				 */
				if (null != (line = brdr.readLine())){
					
					// Keeps overwriting lastentry, so only the final line of the file is used. The
					// check above already guarantees at least one data line.
					do {
						lastentry = line;
					} while (null != (line = brdr.readLine()));
					
					if (null != lastentry){
						names = header.split(",");
						/*
						 * Put the values in an array in the same order as the
						 * names. This way we can match name with value with a
						 * simple loop.
						 */
						values = new String[names.length];
						// Splits the last line by commas, in step with the header names. For
						// example, "1,,3" gives "1", then "" (end == start), then "3" (end < 0,
						// take the rest).
						int start = 0;
						int end = lastentry.indexOf(',');
						Log.d(TAG,"Build values list one item at a time:" + lastentry);
						for (int vix = 0; vix < values.length; vix++){
							try {
								
							if (end == start){
								values[vix] = "";
							} else if (end < 0){
								values[vix] = lastentry.substring(start);
							} else {
								values[vix] = lastentry.substring(start, end);
							}
							} catch (Exception ex){
								Log.e(TAG,"Error parsing values:" + vix + "|" + start + "|" +  end);
								for ( ; vix < values.length; vix++){
									values[vix] = "<Error Reading Values>";
								}
								break;
							}
							// Past the last comma, the columns left stay empty.
							start = (end < 0) ? lastentry.length() : end + 1;
							end = lastentry.indexOf(',', start);

						}
					}
				}
				
			}
		} catch (FileNotFoundException fnf) {
			Log.w(TAG,"File not found!");
		} catch (IOException e) {
			Log.w(TAG,"io exception!");
		} finally {
			// Also runs when the file failed to open and brdr is still null. Any exception from
			// close is ignored.
			try {
				brdr.close();
			} catch (Exception ex){}
		}

		Log.i(TAG,"pair count: " + names.length + " | " + values.length);
		
		// When the file holds no data line, names is empty and nothing is added. Otherwise values
		// has exactly names.length entries.
		try {
			for (int i = 0; i < names.length; i++){
				HashMap<String,String> pair = new HashMap<String, String>();
				pair.put("name",names[i]);
				pair.put("value", values[i]);
				list.add(pair);
			}
		} catch (IndexOutOfBoundsException ex){
			Log.w(TAG,"Mismatch name/values");
		}
	}

	/*
	 * Log file seen by plugin is: <configured path>/<base file name>0.csv
	 */
	public String getPath() {
		String mBaseFileName = MonitorTask.LOG_BASE_FILENAME;
		String path = MonitorTask.LOG_PATH;
		Bundle config = getArguments();
		if (null != config){
			path = config.getString("Log path", path);
		}

		// With a "Log path" argument of "/x", this gives "/x" + separator + base name + "0.csv".
		// Without the argument, MonitorTask.LOG_PATH is used.
		return (path + File.separator + mBaseFileName + 0 + ".csv");
	}

	public void createFileObserver() {
		/**
		 * Create path based on default or input parameters
		 */
		mPath = getPath();

		File f = new File(mPath);
		Log.i(TAG, "Monitoring:" + mPath + " Exists?" + f.exists());

		// MODIFY rebuilds the table. DELETE_SELF ends this watch, so a new observer is built for
		// the same path.
		mFileObserver = new FileObserver(mPath,FileObserver.MODIFY | FileObserver.DELETE_SELF) {

			@Override
			public void onEvent(int event, final String path) {
				Log.d(TAG,path + " onEvent:" + event);
				switch (event){
				case FileObserver.MODIFY: 
					/*
				 	* Stop watching while the view is rebuilt;
				 	* refreshView starts watching again.
				 	*/
					mFileObserver.stopWatching();
					refreshView();
					break;
				case FileObserver.DELETE_SELF:
					// Stops the old observer before createFileObserver replaces mFileObserver, then
					// watches the new file.
					stopWatching();
					createFileObserver();
					mFileObserver.startWatching();
					break;
				default:
					Log.w(TAG, path + " unexpected event:" + event);
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mainlog_plugin,container,false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"onCreate");
		createFileObserver();

		mNameValueAdapter = new SimpleAdapter(getActivity(), list, R.layout.name_value_view,
				new String[] {"name","value"}, new int[] {R.id.nv_name, R.id.nv_value});
		setListAdapter(mNameValueAdapter);		

	}

	void refreshView(){

		// FileObserver events arrive off the UI thread. The list and adapter are only touched on
		// the UI thread.
		getActivity().runOnUiThread(new Runnable() { 
			public void run() { 
				/*
				 * Access to the list backing the adapter is synchronized
				 * while it is cleared and rebuilt.
				 */
				synchronized (mModifyingListSync){
					list.clear();
					buildLatestValues();
				}
				mNameValueAdapter.notifyDataSetChanged();
				// Watching resumes only after the rebuild, so writes made during the rebuild are
				// not reported, and only while the fragment is resumed.
				if (isResumed()) {
					mFileObserver.startWatching();
				}

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG,"onResume");
		refreshView();
		// The runnable posted by refreshView also calls startWatching when it runs.
		mFileObserver.startWatching();
	}

	@Override
	public void onPause() {
		super.onPause();
		mFileObserver.stopWatching();
	}
}
