package com.symbol.rxlogger.ui.snapshot;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.symbol.rxlogger.main.R;
import com.symbol.rxlogger.snapshot.SnapshotTask;
import com.symbol.rxlogger.ui.PluginSelectedListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This is the main page for the Snapshot plugin.
 * The snapshot list view is updated as appropriate according to the 
 * configuration options.
 *
 */
public class Snapshot extends ListFragment {

	private static final String TAG = "FragSnapshot";

	Bundle mSnapshotConfig;
	ArrayList<String> mSectionsLines; //parralell array
	ArrayList<String> mSections;
	String mSectionTag;
	SnapshotItem mSi;
	PluginSelectedListener mListener;

	/**
	 * The config bundle becomes the fragment arguments. onCreate reads "si" (a SnapshotItem) and
	 * the "SnapshotPlugin" bundle from it.
	 */
	public static final Snapshot newInstance(Bundle config) {

		Snapshot fragment = new Snapshot();
		fragment.setArguments(config);

		return fragment;
	}
	
	/* (non-Javadoc)
	 * @see android.app.ListFragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/* (non-Javadoc)
	 * @see android.app.ListFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// enable option menu items
		setHasOptionsMenu(true);

		// Default section marker, replaced by "Snapshot Section Tag" when the plugin config has
		// one.
		mSectionTag = SnapshotTask.DEFAULT_SECTION_TAG;
		// When this is called, expect that the incoming arguments will contain some config data.
		Bundle args = getArguments();
		if (args != null) {
			// Arguments are expected to carry "si", because buildSections reads mSi without a null
			// check.
			mSi = (SnapshotItem) args.getSerializable("si");
			
			mSnapshotConfig = args.getBundle("SnapshotPlugin");
			if (mSnapshotConfig != null) {
				
				mSectionTag = mSnapshotConfig.getString("Snapshot Section Tag", mSectionTag);
			}
		}
		
		// Use the above to expose a list of "sections" which were
		// tagged in the snapshot.
		mSections = buildSections();

		// Build a view of the sections.
		ArrayAdapter<String> sections = new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_list_item_activated_1,
				mSections);

		setListAdapter(sections);	
	}

	/**
	 * Builds a list of section titles. The matching section lines are kept
	 * in a parallel array.
	 * @return
	 */
	ArrayList<String> buildSections() {
		
		// Both lists are rebuilt together so that index i means the same section in each.
		// onListItemClick depends on this pairing.
		mSections = new ArrayList<String>(20);
		mSectionsLines = new ArrayList<String>(20);

		if (mSi.isDynamic()) { // dynamic check
			
			// Dynamic items take their sections from SnapshotTask keyed by title. HashMap
			// iteration order decides the list order.
			HashMap<String,String> sections = SnapshotTask.getSectionInfo(mSectionTag);
			Set<String> keys = sections.keySet();
			for (String title : keys) {

				mSections.add(title);
				mSectionsLines.add(sections.get(title));
			}
		} else if (mSi.getPath().length() > 0) {
						
			try {
				
				File targetFile = new File(mSi.getPath());
				BufferedReader reader = new BufferedReader(new FileReader(targetFile));
				String line;
				while ((line = reader.readLine()) != null) {
					
					// In a static file, every line starting with the tag opens a section. With tag
					// "#@#", the line "#@# Network" gives the title "Network", and the whole line
					// is kept as that section's start line.
					if (line.startsWith(mSectionTag)) {
						Log.d(TAG,"found tag:"+line);
						String title = line.substring(mSectionTag.length()).trim();
						mSections.add(title);
						mSectionsLines.add(line);
					}
				}
				reader.close();
			} catch (FileNotFoundException fnfe) {
				Log.w(TAG, "No File: "+fnfe.getMessage());
			} catch (IOException ioe) {
				Log.w(TAG, "IO: "+ioe.getMessage());
			}
		}
		return mSections;
	}

	/* (non-Javadoc)
	 * @see android.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
		
		// The stored tag line, trimmed and quoted, becomes the start expression. SnapshotSection
		// treats it as a regular expression matched against whole trimmed lines.
		SnapshotSection section = SnapshotSection.newInstance(
				mSections.get(position),
				mSi, Pattern.quote(mSectionsLines.get(position).trim()), mSectionTag, mSnapshotConfig);
				
		// With a listener, the activity decides where the section is shown. Otherwise it replaces
		// the container and joins the back stack, so Back returns to this list.
		if (mListener != null) {
			mListener.pluginSelected(section, false);
		} else {
			// Notice that this is not thread safe.
			getActivity().getFragmentManager()
			.beginTransaction()
				.replace(R.id.logbrowser_frag_container, section)
				.addToBackStack(null).commit();
		}
	}
	
	/**
	 * Enables only the selected section in the snapshot config and
	 * requests a config change from the listener.
	 * @param selected
	 */
	void prepareConfigChanges(String selected) {

		Log.wtf(TAG, "MIGRATE TO TOP LEVEL FUNCTIONALLITY - LOGVIEWERACTIVITY PROB.:");
		Log.i(TAG, "prepare new snapshot for:"+selected+" using:"+mSnapshotConfig);

		if (mSnapshotConfig != null) {

			for (String key : mSnapshotConfig.keySet())
			{
				Object obj = mSnapshotConfig.get(key);
				// Only Boolean entries are considered; other values are left as they are.
				if (obj.getClass().equals(Boolean.class))
				{
					boolean sectionEnable = (Boolean) obj;
					
					// if not Enable Plugin and set true, turn off.
					if (sectionEnable && !key.equals("Enable Plugin")) {
						Log.i(TAG, "Disabling:"+key);
						mSnapshotConfig.putBoolean(key, false);
					}
				}
			}

			// change to desired section
			mSnapshotConfig.putBoolean(selected,  true);
		}
		
		// The listener is notified even when there is no config, and then it receives null.
		if (mListener != null) {
			mListener.pluginConfigChangeRequest("SnapshotPlugin", mSnapshotConfig, false);		
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.ListFragment #onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// If the activity does not implement the interface, mListener stays null and clicks
			// fall back to the fragment transaction.
			mListener = (PluginSelectedListener)activity;
		} catch (ClassCastException e) {
			Log.e(TAG, "Containing activity must implement "+PluginSelectedListener.class);
		}
	}
}
