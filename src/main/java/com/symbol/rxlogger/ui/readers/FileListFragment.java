/*
 * Lists the readable files in one directory whose names match a regular expression, and opens the
 * one tapped. onCreate picks the directory and filter from saved state or arguments, then
 * listFiles fills an ArrayAdapter of LogItem wrappers, using accept as the FileFilter.
 * onListItemClick routes a tap by path: snapshot files open in a Snapshot fragment, and CSV files
 * are turned into an HTML table on a background task and then shown. HTML and other files go to an
 * ACTION_VIEW intent.
 */
package com.symbol.rxlogger.ui.readers;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.symbol.rxlogger.main.R;
import com.symbol.rxlogger.main.Utility;
import com.symbol.rxlogger.ui.snapshot.Snapshot;
import com.symbol.rxlogger.ui.snapshot.SnapshotItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class FileListFragment extends ListFragment implements FileFilter {
	private static final String TAG = "FileListFragment";
	/**
	 * Directory being listed; onCreate replaces whatever the constructors set before listFiles
	 * reads it.
	 */
	File mCurrentDir;
	/**
	 * Regular expression that the whole file name must match in accept; null lets every readable
	 * file through.
	 */
	String mCurrentFilter;
	/**
	 * When false, taps on files that are not snapshots, CSV or HTML do nothing.
	 */
	boolean mPlainText = true;

	public FileListFragment() {
	}

	public FileListFragment(String path) {
		this(path, null);
	}

	public FileListFragment(String path, String filter) {
		mCurrentDir = new File(path);
		mCurrentFilter = filter;
	}

	/**
	 * Stores path and filter in the arguments so onCreate can read them back after the framework
	 * recreates the fragment with the no-argument constructor; a null filter is left out, so
	 * onCreate falls back to ".*".
	 */
	public static FileListFragment newInstance(String path, String filter) {
		FileListFragment frag = new FileListFragment(path, filter);
		Bundle b = new Bundle();
		b.putString("path", path);
		if (filter != null)
			b.putString("filter", filter);
		frag.setArguments(b);
		return frag;
	}

	/**
	 * Wraps a file for the adapter: the row shows toString, the bare file name, while taps use the
	 * absolute path.
	 */
	class LogItem {
		File fileItem;

		LogItem(String path) {
			fileItem = new File(path);
		}

		@Override
		public String toString() {
			return fileItem.getName();
		}
		
		
		public String getPath() {
			return fileItem.getAbsolutePath();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate(" + savedInstanceState + ")");
		// Defaults are to match every name and list the RxLogger folder under the storage path;
		// keys missing from the chosen bundle keep these values.
		mCurrentFilter = ".*";
		String root = Utility.getStoragePath().getPath() + File.separator
				+ "RxLogger";
		// A non-null saved state is read instead of the arguments, not merged with them.
		Bundle config = (savedInstanceState != null) ? savedInstanceState
				: getArguments();
		if (config != null) {
			mCurrentFilter = config.getString("filter",
					mCurrentFilter);
			root = config.getString("path", root);
		}

		mCurrentDir = new File(root);

		listFiles();

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			LogItem log = (LogItem) getListAdapter().getItem(position);
			File f = new File(log.getPath());
			if (f.isFile()) {
				// Checked first, so any file whose path contains "snapshots", even a .csv, opens
				// in the Snapshot fragment instead of the viewers below.
				if (log.getPath().contains("snapshots")) {
					Log.d(TAG,"FileListFragment::onListItemClick( " + log.getPath() + " )");
					Bundle snapConfig = new Bundle();
					SnapshotItem si = new SnapshotItem(log.getPath(), false);
					snapConfig.putSerializable("si", si);
					Fragment frag = Snapshot.newInstance(snapConfig);
					// Transactions and intents start only while the fragment is visible, so a tap
					// that arrives while it is hidden does nothing.
					if (isVisible()) {
						getActivity()
								.getFragmentManager()
								.beginTransaction()
								.replace(R.id.logbrowser_frag_container, frag)
								.addToBackStack(null).commit();
					}
				} else if (log.getPath().endsWith(".csv")) {
								
					// Runs off the UI thread; for /x/log.csv the task writes /x/log.csv.html and
					// then opens that.
					new csvToHtmlConvertorTask().execute(log.getPath());				

				} else if (log.getPath().endsWith(".html")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse("file://" + log.getPath()),
							"text/html");
					if (isVisible()) {
						getActivity().startActivity(i);
					}
				} else if (mPlainText) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse("file://" + log.getPath()),
							"text/plain");
					if (isVisible())
						getActivity().startActivity(i);
				}
			}
		} catch (Exception e) {
			// Any failure, such as a bad cast or no activity to handle the intent, is logged and
			// the tap ignored.
			Log.e(TAG, "Error selecting log item:" + e.getMessage());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.log_file_filter, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	void listFiles() {
		File[] logs = null;
		// A missing path or a plain file leaves the array null, which yields an empty list rather
		// than an error.
		if (mCurrentDir.exists() && mCurrentDir.isDirectory()) {
			logs = mCurrentDir.listFiles(this);
		}

		ArrayAdapter<LogItem> adapter = new ArrayAdapter<LogItem>(
				getActivity(), android.R.layout.simple_list_item_1);
		if (logs != null)
			for (File path : logs) {
				adapter.add(new LogItem(path.getAbsolutePath()));
			}
		setListAdapter(adapter);
	}

	@Override
	public boolean accept(File pathname) {
		// only displays files
		boolean display = false;
		// String.matches needs the whole name to match: with filter ".*\.csv", "run.csv" passes
		// but "run.csv.html" does not.
		if (pathname.canRead() && pathname.isFile()) {
			display = true;
			if (mCurrentFilter != null)
				display = pathname.getName().matches(mCurrentFilter);
		}
		return display;
	}

	 /**
	  * Writes each CSV line as one table row and returns true, or returns false after printing the
	  * stack trace if any step throws. Each line is HTML-escaped before its commas become cell
	  * breaks, so the inserted tags stay intact: a,b<c becomes <tr><td>a</td><td>b&lt;c</td></tr>.
	  * Every comma splits, quoted or not, and an empty file gives a table with no rows.
	  */
	 public boolean csvToHtmlTable(String csvFileName,String htmlFileName) {
	        FileInputStream inputStream = null ;
	        InputStreamReader inputStreamReader = null ;
	        BufferedReader bufferedReader = null ;
	        PrintWriter htmlFile = null;
	        String currentLine ;
	        try {
	            inputStream = new FileInputStream(csvFileName);
	            inputStreamReader = new InputStreamReader(inputStream);
	            bufferedReader = new BufferedReader(inputStreamReader);
	            currentLine = bufferedReader.readLine();
	            htmlFile = new PrintWriter(htmlFileName);
	            htmlFile.println("<html><body><table border=1>");
	            while(currentLine != null){
	                htmlFile.print("<tr><td>");
	                htmlFile.print(TextUtils.htmlEncode(currentLine).replaceAll(",", "</td><td>"));
	                htmlFile.println("</td></tr>");
	                currentLine = bufferedReader.readLine();
	            }
	            htmlFile.print("</table></body></html>");
	            htmlFile.close();
	            bufferedReader.close();
	            inputStreamReader.close();
	            inputStream.close();
	            return true;
	        }catch (Exception exception)
	        {
	            exception.printStackTrace();
	        }
	        return false;
	    }
	 
	    /**
	     * doInBackground runs on a worker thread and records the file names in fields;
	     * onPostExecute later reads them on the UI thread to open the result or log the failure.
	     */
	    private class csvToHtmlConvertorTask extends AsyncTask<String, Integer, Boolean> {
	         String mCsvFileName;
	         String mHtmlFileName;
	        @Override
	        protected Boolean doInBackground(String... csvFileName) {
	        	mCsvFileName = csvFileName[0];
	        	mHtmlFileName = csvFileName[0] + ".html";	        	
				return csvToHtmlTable(csvFileName[0], mHtmlFileName);
	        }

	        @Override
	        protected void onProgressUpdate(Integer... progress) {
	        	
	        }

	        @Override
	        protected void onPostExecute(Boolean result) {
	        	// Only a successful conversion opens the viewer, using the HTML path that
	        	// doInBackground built.
	        	if (result){
	        	 Intent i = new Intent(Intent.ACTION_VIEW);
				 i.setDataAndType(Uri.parse("file://" + mHtmlFileName), "text/html");
				 if (isVisible()) {
					 getActivity().startActivity(i);
				 }
	        	} else {
	        		Log.e(TAG,"csvToHtmlConvertorTask: Could not convet the csv file to html ( " + mCsvFileName +
		        			" )");
	        	
	        	}
	        }

	    }
}
