/*
 * Follows the combined logcat file and lets the user choose which logcat buffers feed it. The
 * choices live in four flags, persisted through saveState and restoreState and shown as checkable
 * menu items. resetSelectedBuffer pushes them to the plugin as a config bundle through
 * requestConfigChange. validateBufferSelections keeps at least one buffer on, falling back to
 * main, and LogcatAdapter colours each row by the letter at a fixed offset in the line.
 */
package com.symbol.rxlogger.ui.readers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symbol.rxlogger.logcatplugin.LogCatTask;
import com.symbol.rxlogger.main.R;

import java.util.ArrayList;

public class LogcatFragment extends RxLoggerLogFollowerFragment {
	private static final String TAG = "LogcatFragment";
	public static final String STATE_LOGCAT_CONFIG = "sc";
	/**
	 * Buffer selections; at least one is true after validateBufferSelections runs.
	 */
	boolean mEventSelected;
	boolean mRadioSelected;
	boolean mSystemSelected;
	boolean mMainSelected;
	/**
	 * The arguments bundle itself, reused as the config sent with each requestConfigChange.
	 */
	Bundle mLogcatConfig = null;
	String mMainPath;
	String mEventPath;
	String mRadioPath;
	String mSystemPath;
	String mCombinedPath;

	/**
	 * Returns the base type. Use newLogcatFragment when the concrete type is needed.
	 */
	public static FileFollowerFragment newInstance(Bundle bundle) {
		return newLogcatFragment(bundle);
	}
	
	public static LogcatFragment newLogcatFragment(Bundle args) {
		LogcatFragment lc = new LogcatFragment();
		lc.setArguments(args);
		return lc;
	}
	/**
	 * Validation runs before writing, so all-false is never saved.
	 */
	@Override
	protected void saveState(SharedPreferences.Editor editor) {
		super.saveState(editor);
		validateBufferSelections();
		editor.putBoolean("m", mMainSelected);
		editor.putBoolean("e", mEventSelected);
		editor.putBoolean("r", mRadioSelected);
		editor.putBoolean("s", mSystemSelected);
	}
	
	@Override
	protected void restoreState(SharedPreferences prefs) {
		super.restoreState(prefs);
		// Defaults when nothing is stored: main on, the other buffers off.
		mEventSelected= prefs.getBoolean("e", false);
		mRadioSelected = prefs.getBoolean("r", false);
		mSystemSelected = prefs.getBoolean("s", false);
		mMainSelected= prefs.getBoolean("m", true);
		validateBufferSelections();
		Log.i(TAG,"resotred state - m: " + mMainSelected + " e:" + mEventSelected + " r:" + mRadioSelected +
				" s:" + mSystemSelected);
	}
	
	void validateBufferSelections() {
		if( !mMainSelected && !mEventSelected &&!mRadioSelected && !mSystemSelected )
			mMainSelected = true;
		
	}
	
	/**
	 * Only updates keys already in the config and never adds a missing one, so with a fresh empty
	 * bundle every call is a no-op.
	 */
	void enableBuffer(String buffer, boolean enabled){
		if (mLogcatConfig.containsKey(buffer)) {
			mLogcatConfig.putBoolean(buffer, enabled);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Missing arguments become an empty bundle, so the lookups below fall back to their
		// defaults.
		Bundle config = getArguments();
		if(config == null ) {
			config = new Bundle();
		}
		mLogcatConfig = config;
		String path = config.getString("Log path", LogCatTask.DEFAULT_LOG_PATH);
		
		mCombinedPath = buildLogFileHandlerPath(path, config.getString("Combined log filename", "Combined"));
		enableBuffer("Enable main logcat", false);
		enableBuffer("Enable event logcat", false);
		enableBuffer("Enable radio logcat", false);
		enableBuffer("Enable system logcat", false);
		enableBuffer("Enable combined logcat", true);
		// The view follows the combined file whatever buffers are selected.
		setPath(mCombinedPath);
		// Sends the restored buffer choices once at start; this casts the list adapter, so it must
		// already be a LogcatAdapter at this point.
		resetSelectedBuffer();
	}

	@Override
	protected TailerAdapter createAdapter(ArrayList<String> linesList) {
		return new LogcatAdapter(getActivity(), android.R.layout.simple_list_item_1, linesList);
	}
	
	void checkIfSet(MenuItem mi, boolean checked) {
		if( mi != null )
			mi.setChecked(checked);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.logcat, menu);
		// The group is non-exclusive, so several buffers can be checked at once.
		menu.setGroupCheckable(R.id.menu_logcat_singleselectgrp, true, false);
		
		Log.i(TAG,"use this state to create menu - m: " + mMainSelected + " e:" + mEventSelected + " r:" + mRadioSelected +
				" s:" + mSystemSelected);
		checkIfSet(menu.findItem(R.id.menu_logcat_main), mMainSelected);
		checkIfSet(menu.findItem(R.id.menu_logcat_radio), mRadioSelected);
		checkIfSet(menu.findItem(R.id.menu_logcat_event), mEventSelected);
		checkIfSet(menu.findItem(R.id.menu_logcat_system), mSystemSelected);
	}
	
	/**
	 * Clears and invalidates the shown lines before writing the four flags into the config and
	 * requesting the change.
	 */
	protected void resetSelectedBuffer() {
		LogcatAdapter adp = (LogcatAdapter)getListAdapter();
		adp.clear();
		adp.notifyDataSetInvalidated();
		validateBufferSelections();
		enableBuffer("Enable main buffer",mMainSelected);
		enableBuffer("Enable event buffer",mEventSelected);
		enableBuffer("Enable system buffer",mSystemSelected);
		enableBuffer("Enable radio buffer",mRadioSelected);
		requestConfigChange(mLogcatConfig);

	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the base class handles are left alone. Any other item has its check toggled,
		// updates the matching flag and triggers resetSelectedBuffer, even when no case matches.
		// Unchecking the last selected buffer leads validateBufferSelections to switch main back
		// on.
		if( ! super.onOptionsItemSelected(item)) {
			item.setChecked(!item.isChecked());
			switch( item.getItemId() ) {
	
				case R.id.menu_logcat_main:
					mMainSelected = item.isChecked();
					break;
				case R.id.menu_logcat_event:
					mEventSelected = item.isChecked();
					break;
				case R.id.menu_logcat_radio:
					mRadioSelected = item.isChecked();
					break;				
				case R.id.menu_logcat_system:
					mSystemSelected = item.isChecked();
					break;
				default :
					break;
			}
			
			Log.i(TAG,"curr opts - m: " + mMainSelected + " e:" + mEventSelected + " r:" + mRadioSelected +
					" s:" + mSystemSelected);
			resetSelectedBuffer();
		}
		// Returns true in every case, so the event is always reported as consumed.
		return true;
	}

	@Override
	String getPluginConfigKey() {
		return "LogCatPlugin";
	}
	
	class LogcatAdapter extends TailerAdapter {
		
		public LogcatAdapter(Context context, int resource,
				ArrayList<String> linesList) {
			super(context, resource, linesList);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TextView txtview = (TextView) v.findViewById(android.R.id.text1);
			// Reads the single character at index 31 of the row text; regionMatches returns false
			// for shorter lines, which fall to the default colour. F also paints the background,
			// while the other letters only set the text colour.
			if( txtview.getText().toString().regionMatches(31, "F", 0, 1) ){
				v.setBackgroundColor(Color.RED);
				txtview.setTextColor(Color.WHITE);
			} else if( txtview.getText().toString().regionMatches(31, "E", 0, 1) ){
				txtview.setTextColor(Color.RED);
			} else if( txtview.getText().toString().regionMatches(31, "W", 0, 1) ){
				txtview.setTextColor(0xFFA09000);
			}else if( txtview.getText().toString().regionMatches(31, "I", 0, 1) ){
				txtview.setTextColor(0xFF00AA00);
			}else if( txtview.getText().toString().regionMatches(31, "D", 0, 1) ){
				txtview.setTextColor(0xFF4040FF);
			}else if( txtview.getText().toString().regionMatches(31, "V", 0, 1) ){
				txtview.setTextColor(0xFF888888);
			}else{
				// A recycled row may still hold another level's color.
				txtview.setTextColor(Color.BLACK);
			}
			return v;
		}
	}
}
