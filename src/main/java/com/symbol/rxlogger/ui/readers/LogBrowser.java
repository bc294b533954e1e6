/*
 * Hosts the log file list in logbrowser_frag_container. On first creation it builds a
 * FileListFragment from the intent extras; on recreation it adds nothing, leaving the fragment
 * manager to restore the fragment it already holds.
 */
package com.symbol.rxlogger.ui.readers;

import android.app.Activity;
import android.os.Bundle;

import com.symbol.rxlogger.main.R;
import com.symbol.rxlogger.main.Utility;

public class LogBrowser extends Activity {

	private static final String TAG = "LogBrowser";

 	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logbrowser_activity);
		if( savedInstanceState == null ) {
			String path = Utility.getStoragePath().getPath() + "/RxLogger";
			String filter = null;
			Bundle config = getIntent().getExtras();
			if( config != null ) {
				path = config.getString("path", path);
				filter = config.getString("filter", ".*");
			}
			// Skipped when the layout has no such container.
			if (findViewById(R.id.logbrowser_frag_container) != null) {
				FileListFragment firstFragment = FileListFragment.newInstance(path, filter);
				// Add the fragment to the logbrowser_frag_container layout
				firstFragment.setArguments(getIntent().getExtras());
				getFragmentManager().beginTransaction().add(R.id.logbrowser_frag_container, firstFragment)
						.commit();
			}
		}
	}

}
