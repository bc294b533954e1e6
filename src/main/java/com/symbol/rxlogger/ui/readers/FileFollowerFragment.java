package com.symbol.rxlogger.ui.readers;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.symbol.rxlogger.main.R;
import com.symbol.rxlogger.ui.utils.FileTailer;
import com.symbol.rxlogger.ui.utils.IFileFollower;

import java.io.File;
import java.util.ArrayList;

/* Implementation of "tail" for a text file.
 * 
 * A FileTailer follows the file and reports each new line, which is
 * appended to the list view. While the scroll lock is on, the list
 * keeps the newest line in view.
 */
public class FileFollowerFragment
        extends ListFragment
		implements 
		IFileFollower, 
		AbsListView.OnScrollListener, 
		AdapterView.OnItemClickListener, 
		View.OnTouchListener, 
		HighlightDialog.HighlightStringListener, 
		FontSizeDialog.FontSizeSelectionListener {
    private static final String TAG = "FileFollowerFragment";
    private static final int DEFAULT_MAX_LINES = 100;
    /**
     * This is a different preferences file from the one FileFollowerActivity uses for the path.
     */
    private final String mPreferenceName = "_" + this.getClass().getSimpleName();
    protected String mPath = null;
    protected ArrayList<String> mLines;
    protected ArrayAdapter<String> mAdapter;
    protected FileTailer mTailer;
    
    public FileFollowerFragment (){
        Log.d(TAG, "new FileFollowerFragment()");
    }
    

    public static FileFollowerFragment newInstance(Bundle args) {
    	
    	Log.d(TAG, "create FileFollowerFragment ...");
    	
    	FileFollowerFragment ff = new FileFollowerFragment();
    	ff.setArguments(args);
    	
    	return ff;
    }
    
    /**
     * For example, "/x" and "Log" give "/x" + separator + "Log0.txt".
     */
    public String buildLogFileHandlerPath(String logPath, String logBaseName) {
    	return logPath + File.separator + logBaseName +0+".txt";
    }
     
    /**
     * Must stay the inverse of textSizeToInt, because the int is what is saved under "sz". Unknown
     * values fall back to MEDIUM.
     */
    FontSizeDialog.TextSize intToTextSize(int i){
		FontSizeDialog.TextSize ensz = FontSizeDialog.TextSize.MEDIUM;
		
		switch(i){
		case 0: ensz = FontSizeDialog.TextSize.SMALL;
		break;
		case 1: ensz = FontSizeDialog.TextSize.MEDIUM;
		break;
		case 2: ensz = FontSizeDialog.TextSize.LARGE;
		break;
		default: Log.w(TAG, "No map for:" + i);
		}
		return ensz;
	}
	
	int textSizeToInt(FontSizeDialog.TextSize txtsz){
		int i = 1;
		
		switch(txtsz){
		case SMALL: i = 0;
		break;
		case MEDIUM: i = 1;
		break;
		case LARGE: i = 2;
		break;
		}
		return i;
	}
	
	protected void saveState(SharedPreferences.Editor editor) {
		// The list adapter must be a TailerAdapter, as createAdapter returns. An override that
		// returns another type breaks this cast.
		TailerAdapter t = (TailerAdapter) getListAdapter();
		Log.i(TAG,"saveState:" + t.getTextSize() + " " + t.getSearchString());
		editor.putInt("sz",textSizeToInt(t.getTextSize()));
		editor.putString("srch",t.getSearchString());
		 
	}

	protected void restoreState(SharedPreferences prefs) {
		
		Log.i(TAG,"restoreState:" + getListAdapter() + " :" + prefs);
		
		if (null != prefs){
			TailerAdapter adapter = (TailerAdapter) getListAdapter();
			
			if (null != adapter){
				// A default of 1 maps to MEDIUM.
				FontSizeDialog.TextSize sz = intToTextSize(prefs.getInt("sz",1));
				String search = prefs.getString("srch",null);
				Log.i(TAG,"restoring srch:[" + search + "] sz:" + sz);
				adapter.setSearchString(search);
				adapter.setTextSize(sz);
				
			}
		}
		
	}

	@Override
    public void onSaveInstanceState (Bundle outState){
		Log.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // onCreate reads this back when the fragment is recreated.
        outState.putString("path", mPath);
    }
    /*
     * Set the path that we should read and tail...
     */
    public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		Log.i(TAG,"setPath(" + path + ")");

		if (null != path){
			mPath = path;
			
			// Only one FileTailer is made per fragment. Any later path reuses it.
			if (null == mTailer){
				/*
				 * If we have not already created a FileTailer, create one now
				 * and start tailing the file.
				 */
				mTailer = new FileTailer(path,true,this);
				mTailer.startTailing(true);
			} else {
				/* 
				 * Re-use the existing FileTailer for the new path.
				 */
				mTailer.resetObserver(path);
			}
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate(" + savedInstanceState +")");
        
        // Tell framework that this fragment wants a call to onOptionsItemSelected
        setHasOptionsMenu(true);
    
        // Names the thread that runs the current looper, which is the thread calling onCreate.
        if (null != Looper.myLooper()){
        	Looper.myLooper().getThread().setName(TAG + ":" + this.getClass().getSimpleName()); 
        }
        
        String path = null;
        /*
         * Use the saved path when the fragment is recreated,
         * otherwise the one passed in the arguments.
         */
        if (null != savedInstanceState){
        	path = savedInstanceState.getString("path");
        } else {
	        Bundle args = getArguments();
        	if (null != args){
        		path = args.getString("path");
        	}
        }
        
        /*
         * Path may be null, and this is ok; setPath ignores it.
         */
        setPath(path);

        // This is only an initial capacity of 200 entries.
        mLines = new ArrayList<String>(DEFAULT_MAX_LINES*2);
        mAdapter = createAdapter(mLines);

        setListAdapter(mAdapter);
        
        Log.i(TAG,"save/restore in:" + mPreferenceName);
        SharedPreferences prefs = getActivity().getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE);
        
        // Must come after setListAdapter, because restoreState reads the adapter.
        restoreState(prefs);
        
        // Must come after mLines and mAdapter exist, because the lines it reads reach them through
        // onNewLine.
        prime();
        
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Every start begins locked to the newest line.
        mScrollLock = true;
        
        getListView().setOnScrollListener(this);
        getListView().setOnItemClickListener(this);
        getListView().setOnTouchListener(this);
    }

    protected TailerAdapter createAdapter(ArrayList<String> linesList) {
    	return new TailerAdapter(getActivity(),android.R.layout.simple_list_item_1, linesList);
	}


	void prime(){
    	if (null != mTailer){
    		/*
    		 * Prime the list view with the file's current lines.
    		 */
    		Log.d(TAG,"Priming list view.");
    		// Starts the tailer and stops it at once, loading the current content. onResume starts
    		// it again.
    		mTailer.startTailing(true);
    		mTailer.stopTailing();
    	}
    }

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu,inflater);
		inflater.inflate(R.menu.file_follower_options, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item){
		
		switch (item.getItemId() ){
		case R.id.filefollower_search:
			DialogFragment d;
			/*
			 * Get the current search string from the 
			 * adapter and present it in the dialog.
			 */
			TailerAdapter t = (TailerAdapter) getListAdapter();
			d = new HighlightDialog(t.getSearchString());
			d.show(getFragmentManager(), "HighlightDiag");
			break;
		case R.id.filefollower_txt_size: 
			d = new FontSizeDialog();
			d.show(getFragmentManager(), "FontSizeDiag");
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG,"onPause:" + mTailer);
		if (null != mTailer){
			mTailer.stopTailing();
		}
		try {
			SharedPreferences prefs = getActivity().getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			saveState(ed);
			ed.commit();
		} catch (Exception ex){
			Log.e(TAG,"Exception saving state:" + ex.getMessage());
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG,"onResume:" + mTailer);
		if (null != mTailer){
			mTailer.startTailing();			
		}
	}	

	// --------[ FileFollower Interface ]-------------------------------------
	
	/* 
	 * FileFollower gives us each new line; it is added to the
	 * list on the UI thread.
	 */
	@Override
	public void onNewLine(String line){
		
		// getActivity() is null once the fragment is detached. The exception is swallowed and the
		// line is dropped.
		try {
			Activity a  = getActivity();
			// The scroll lock is captured now, not when the runnable runs.
			a.runOnUiThread(new ShowNewLine(line,mScrollLock));
		} catch (Exception ex){
			
		}
	}

	class ShowNewLine implements Runnable  {
		
		String mNewLine;
		boolean mScroll;

		ShowNewLine(String line, boolean scrollLock){
			mNewLine = line;
			mScroll = scrollLock;
		}

		@Override
		public void run() {
			try {
				mLines.add(mNewLine);
				mAdapter.notifyDataSetChanged();
				if (mScroll){
					getListView().setSelection(mLines.size() - 1);
				}
			} catch (Exception ex){
				Log.w(TAG,"Error showing newline, error:" + ex.getMessage());
			}

		}
	}


	// --------[ On Scroll ListerNer ]-----------------------------------------
	
	protected boolean mScrollLock;
	boolean mDown;
	boolean mLockCache;
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		
		// With 10 rows visible, fullPageBack is 20. Out of 100 items, a first visible item of 70
		// leaves 30 > 20, which unlocks. At 85, 15 remain, which locks unless a finger is down.
		// Lists of two pages or fewer never change the lock.
		int fullPageBack = visibleItemCount * 2;
		
		if (totalItemCount > 0 && (totalItemCount > (fullPageBack) )){
			if (totalItemCount - firstVisibleItem > fullPageBack){
				mScrollLock = false;
			} else if (!mDown) {
				/*
				 * If the user has grabbed a handle and is scrolling,
				 * the scroll lock will be disabled and it should be
				 * left as that way until they release.
				 */
				mScrollLock = true;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mScrollLock = true;
		// Tapping any row re-locks and jumps to the last line.
		getListView().setSelection(getListAdapter().getCount() - 1);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			// Saves the lock so that releasing restores it.
			mLockCache = mScrollLock;
			mDown = true;
			/*
			 * Leave the scroll lock disabled while
			 * holding down as we are scrolling...
			 */
			mScrollLock = false;
		} else if (event.getAction() == MotionEvent.ACTION_UP){
			mScrollLock = mLockCache;
			mDown = false;
		}
		// Returns false so the list still handles the touch and scrolls.
		return consumed;
	}
	
	// --------[ Highlighter Dialog Listener ]---------------------------------------
	@Override
	public void onClearHighlightString() {
		TailerAdapter t = (TailerAdapter) getListAdapter();
		t.clearSearchString();
	}

	@Override
	public void onSetHighlightString(String str) {
		TailerAdapter t = (TailerAdapter) getListAdapter();
		t.setSearchString(str);
		// Invalidated so every row is redrawn with the new highlight.
		t.notifyDataSetInvalidated();
		
		
	}

	@Override
	public void onFontSelection(FontSizeDialog.TextSize size) {
		TailerAdapter t = (TailerAdapter) getListAdapter();
		t.setTextSize(size);
		t.notifyDataSetInvalidated();
	}


}
