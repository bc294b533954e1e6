/*
 * Lets the user pick a text file to follow and shows it in a FileFollowerFragment.
 * followFileClicked checks that the typed path is a readable regular file before handing it to the
 * fragment's setPath. The chosen path is saved to SharedPreferences in onStop and restored in
 * onStart, which also passes it to the fragment. Font size and highlight dialog callbacks are
 * relayed to the fragment.
 */
package com.symbol.rxlogger.ui.readers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.symbol.rxlogger.main.R;
import com.symbol.rxlogger.main.Utility;

import java.io.File;

public class FileFollowerActivity 
extends Activity 
implements HighlightDialog.HighlightStringListener, FontSizeDialog.FontSizeSelectionListener {
	
	private final static String TAG = "FileFollwerActivity";
	/**
	 * Preference file name, used by both onStart and onStop so the saved path is read back from
	 * the same file.
	 */
	private final String mPreferenceName = getClass().getName() + "_" + this.getClass().getSimpleName();
	static final String TEST_PATH = "/storage/sdcard1/RxLogger/Main0.txt";
	
	/**
	 * Set only by a verified click or a restore in onStart; stays null until a path has been
	 * chosen.
	 */
	String mPath = null;
	EditText mEditText;
	FileFollowerFragment mFollowerFrag;
	
    public void followFileClicked(View v) {
    	Editable str = mEditText.getText();
    	String filePath = null;
    	
    	boolean fileExists = false;
    	if (null != str){
    		filePath = str.toString().trim();
    		File f = new File(filePath);
    		Log.i(TAG,"Testing:" + filePath + " " +  f.exists() + " " + f.canRead() + " " + f.isFile());
    		// A missing, unreadable or directory path is rejected, which also covers an empty
    		// entry.
    		if (f.exists() && f.canRead() && f.isFile()){
    			fileExists = true;
    		} else {
    			fileExists = false;
    		}
    	}
		
		/*
		 * Only follow a path that was verified above.
		 */
		if (fileExists){
			mFollowerFrag.setPath(filePath);
			mPath = filePath;
		} else {
			// On rejection, mPath and the fragment's current path are left unchanged.
			String msg = (String) getText(R.string.file_not_accessable_warning); 
			Toast t = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
			t.show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_file_follower);

		// Created here so that onStart, which runs after onCreate, can call setPath on it.
		mFollowerFrag = new FileFollowerFragment();
		mEditText = (EditText) findViewById(R.id.path_edit);
		
		/* 
		 * Put fragment in view
		 */
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.filefollower_frag_container, mFollowerFrag)
				.commit();

		/*
		 * Steal the focus from the edit text, this will hide the keyboard
		 * by default on the first launch.
		 */
		FrameLayout lstContainer = (FrameLayout) findViewById(R.id.filefollower_frag_container);
		lstContainer.setFocusable(true);
		lstContainer.setFocusableInTouchMode(true);
		lstContainer.requestFocus();

	}
	 protected void onStop(){
		super.onStop();
		try {
			Log.d(TAG,"Saving path:" + mPath);
			SharedPreferences prefs = getSharedPreferences(mPreferenceName, MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			// Whatever mPath holds is saved, including null when no path was ever chosen.
			ed.putString("ffp",mPath);
			ed.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	 }

	 protected void onStart(){
			super.onStart();
			try {
				SharedPreferences prefs = getSharedPreferences(mPreferenceName, MODE_PRIVATE);
				mPath = prefs.getString("ffp", null);
				Log.d(TAG,"Restoring path:" + mPath);
				if (null != mPath){
					mEditText.setText(mPath);
					// setPath reuses the fragment's FileTailer through resetObserver if one
					// exists, so repeated starts do not create a new tailer.
					mFollowerFrag.setPath(mPath);
				} else {
					// With no saved path, only the edit text is filled with the storage root;
					// nothing is followed until the user clicks.
					mEditText.setText(Utility.getStoragePath().getAbsolutePath());				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		 }


	 // --------[  FontSizeSelectionListener ]----------------------------------
	 @Override
	 public void onFontSelection(FontSizeDialog.TextSize size) {
		 // The dialogs report to this activity, which relays each choice to the fragment that owns
		 // the list adapter.
		 mFollowerFrag.onFontSelection(size);		 
	 }

	 // --------[  HighlightStringListener ]-----------------------------------
	 @Override
	 public void onClearHighlightString() {
		 mFollowerFrag.onClearHighlightString();
	 }

	 @Override
	 public void onSetHighlightString(String str) {
		 mFollowerFrag.onSetHighlightString(str);
		 
	 }



}
