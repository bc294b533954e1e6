/*
 * Shows part of a text file in a WebView inside a fragment and rebuilds it whenever the file is
 * modified. onCreate reads the SnapshotItem, a start regex and an end tag from the saved state or
 * the arguments. onResume shows a spinner and starts a background SectionBuilder, which reads the
 * text and posts it to the UI thread as HTML through AddToTextView. Each MODIFY event stops the
 * FileObserver before starting a rebuild, and the builder turns watching back on when it finishes.
 * Scroll offsets from gestures are reapplied after each reload, and zoom is carried across
 * recreation.
 */
package com.symbol.rxlogger.ui.snapshot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symbol.rxlogger.main.R;
import com.symbol.rxlogger.ui.PluginSelectedListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class SnapshotSection extends Fragment
implements View.OnTouchListener, GestureDetector.OnGestureListener
{
	static final String TAG="FragSnapshotSection";
    ProgressDialog 		mProgress;
	SnapshotItem 		mSi;
	/**
	 * Regex that must match the whole trimmed line, because String.matches is used; reading starts
	 * on the line after the first match.
	 */
	String				mStartEx;
	/**
	 * Prefix that ends the section; an empty value means read to end of file.
	 */
	String				mTag;
	String				mTitle;
	WebView 			mWebView;
	TextView			mTextView;
	/**
	 * While true, updateText throws away newly built text, so the page on screen stays frozen.
	 */
	boolean 			mPaused;
	Bundle				mSnapshotConfig;
	/**
	 * Most recent builder thread; it is checked only for logging and is never stopped or joined.
	 */
	Thread              mPreviousBuilder;
	FileObserver		mFileObserver;
	PluginSelectedListener mListener;
	GestureDetector		mSingleTapDetector;
	/**
	 * The same keys are used by newInstance and onSaveInstanceState, so onCreate can read from
	 * either bundle.
	 */
	public static final String STATE_KEY_SI="si";
	public static final String STATE_KEY_STARTEX="s";
	public static final String STATE_KEY_TAG="e";
	public static final String STATE_KEY_TITLE="t";
    public static final String STATE_PLUGIN_CONFIG="sc";
 
    public static SnapshotSection newInstance(String title, SnapshotItem snapshot, String startex, String tag, Bundle snapConfig) 
    {
    	SnapshotSection f = new SnapshotSection();
        Bundle args = new Bundle();
        args.putSerializable(STATE_KEY_SI, snapshot);
        args.putString(STATE_KEY_STARTEX, startex);
        args.putString(STATE_KEY_TAG, tag);

        args.putString(STATE_KEY_TITLE, title);
        args.putBundle(STATE_PLUGIN_CONFIG, snapConfig);        
        
        f.setArguments(args);
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putSerializable(STATE_KEY_SI, mSi);
        outState.putString(STATE_KEY_STARTEX,mStartEx);
        outState.putString(STATE_KEY_TAG,mTag);
        outState.putString(STATE_KEY_TITLE,mTitle);
        outState.putBundle(STATE_PLUGIN_CONFIG, mSnapshotConfig);
        SaveZoom(outState);
        super.onSaveInstanceState(outState); 
    }
    
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);     
        Log.d(TAG, "onCreate");
        // Restore from the saved state if there is one, otherwise from the arguments
        Bundle restorefrom=savedInstanceState;
        
        if (null!=savedInstanceState)
        {
        	Log.i(TAG, "Recreate from saved!");
        }
        else
        {
        	restorefrom=this.getArguments();
        }
        
        // A missing SnapshotItem becomes one with an empty path, which makes SectionBuilder skip
        // reading.
        mSi 	= (SnapshotItem) restorefrom.getSerializable(STATE_KEY_SI);
        if (null==mSi)
        {	
        	mSi = new SnapshotItem("",false);
        }
        mStartEx= restorefrom.getString(STATE_KEY_STARTEX,"\\s+");
        mTag	= restorefrom.getString(STATE_KEY_TAG,"");
        mTitle  = restorefrom.getString(STATE_KEY_TITLE,"Snapshot Section");
        mSnapshotConfig=restorefrom.getBundle(STATE_PLUGIN_CONFIG);

        // The observer is built but not started here; it watches only after a SectionBuilder run
        // completes.
        buildFileObserver();
    }

    
    /**
     * Called on the builder thread; the WebView work is posted to the UI thread, and nothing
     * happens if the fragment is not visible.
     */
    void updateText(final String txt)
    {
    	if (this.isVisible())
    	{
			Log.d(TAG,"flush to screen:"+txt.length());
			String next=txt;
        	// Empty text, such as when the start line was never found, is replaced by the no-data
        	// string.
        	if (txt.length()<1)
        	{
        		next = (String)getText(R.string.snapshot_no_data);
        	}
	        if (!mPaused)
	        {
				try
				{
					getActivity().runOnUiThread(new AddToTextView(next));
				}
				catch (Exception ex)
				{
					Log.w(TAG, "Exception adding text:" + ex.getMessage());
				}
	        }
    	}
    }
    
    class SectionBuilder implements Runnable
    {
    	@Override public void run() 
    	{
    	    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    		StringBuilder sb = new StringBuilder();
        	Log.d(TAG,"Build section from: "+mSi.getPath());
        	if (mSi.getPath().length()>0)
        	{
		        try
		        {
		        	File targetFile = new File(mSi.getPath());
		        	// For a directory, the regular file with the greatest lastModified is read; on
		        	// a tie, the earlier listed file is kept.
		        	if (targetFile.isDirectory())
		        	{
		        		String[] childfiles = targetFile.list();

		        		File mostrecent=null;
		        		Log.i(TAG,"Search for most recent here:"+mSi.getPath()+" which contains "+childfiles.length+" files");
		        		for (int k=0;k<childfiles.length;k++)
		        		{
		        			File considering = new File(targetFile.getAbsolutePath()+File.separator+childfiles[k]);
		        			if (considering.isFile())
		        			{
		        				if (mostrecent==null)
		        				{
		        					mostrecent=considering;
		        				}
		        				else
		        				{
		        					if (considering.lastModified()>mostrecent.lastModified())
		        					{
		        						mostrecent=considering;
		        					}
		        				}
		        			}
		        		}
		        		if (mostrecent!=null)
		        		{
		        			Log.i(TAG,"Most recent:"+mostrecent.getName());
		        			targetFile=mostrecent;
		        		}
		        	}

	                BufferedReader r = new BufferedReader(new FileReader(targetFile));
	                String line;
	                int tmpdebug=0;
	                // Consumes lines up to and including the first match. With lines "a", "BEGIN",
	                // "x", "END y", start "BEGIN" and tag "END", the loop stops after "BEGIN". If
	                // nothing matches, line is null and the section below collects nothing.
	                do
	                {
	                	tmpdebug++;
	                	line=r.readLine();
	                }
	                while ((line!=null) && (!line.trim().matches(mStartEx)));
	                
	                Log.i(TAG,"Seek complete("+tmpdebug+")[\""+mStartEx+"\" stopping at[\""+mTag+"\"] - last line:"+line);
	                
                    // Collects "x" from the example above and stops at "END y", which is left out
                    // of the section.
                    while ((line = r.readLine())!=null && !(mTag.length()>0 && line.trim().startsWith(mTag)))
	                {
                        sb.append(line + "\n");
	                }
	                if (line!=null && mTag.length()>0 && line.trim().startsWith(mTag))
	                {
	                	Log.d(TAG,"found end!");
	                }

	                // Trimming drops leading and trailing blank lines before the empty check in
	                // updateText.
	                updateText(sb.toString().trim());
	                r.close();
	     	     }
		         catch (FileNotFoundException e)
		         {
		            Log.w(TAG,"No File: "+e.getMessage());
		         }
		        catch (IOException e)
		        {
		        	Log.w(TAG,"IO: "+e.getMessage());
		        }
        	} //end if we have a valid filename

    		// Runs whether or not a file was read, so the spinner shown in onResume is always
    		// dismissed.
    		mProgress.dismiss();
        	
        	// resume watching the file now the build is complete, unless the fragment was paused
    		if (isResumed()) {
    			mFileObserver.startWatching();
    		}
        	Log.i(TAG,"Section Builder Completed.");
    	}
    	
    	
    }
    
    void refreshView()
    {
    	// A builder still running is not cancelled, so two threads may read the file and post text
    	// at the same time.
    	Log.i(TAG, "TODO: determine if guarding the file read is necessary.");
    	if (null!=mPreviousBuilder)
    	{
    		if (mPreviousBuilder.isAlive())
    		{
    			Log.w(TAG, "Have a previous builder still running!");
    		}
    	}
    	mPreviousBuilder = new Thread(new SectionBuilder(),"SectionBuilder");
    	mPreviousBuilder.start();
    }
    
    @Override public void onResume()
    {
    	super.onResume();
    	// Marks this section's title as the only enabled Boolean option in the plugin config.
    	enableConfig(mTitle,true);
        mProgress.show();
    	refreshView();
    	showState();
    }
    

    @Override public void onPause()
    {
    	super.onPause();
    	// Stops file events while the fragment is not in the foreground.
    	mFileObserver.stopWatching();
    	if (null!=mListener)
    	{
    		mListener.viewingPlugin("SnapshotPlugin", false);
    	}
    }


 
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        // Inflate 
        View frag = inflater.inflate(R.layout.snapshot_section, container, false);        
        
        // The container and the WebView both send touches to the gesture detector, for
        // tap-to-pause and scroll tracking.
        mWebView = new MyWebView( getActivity());
        FrameLayout webviewcontainer = (FrameLayout)frag.findViewById(R.id.snapshot_section);
        webviewcontainer.setOnTouchListener(this);
        webviewcontainer.addView(mWebView);
        
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setWebViewClient(new ZoomControl());
        mWebView.setOnTouchListener(this);
        mSingleTapDetector = new GestureDetector(getActivity(),this);
        
        mProgress = new ProgressDialog(getActivity());
        mProgress.setTitle("Loading data ...");
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setIndeterminate(true);
        
        if (null!=savedInstanceState)
        {
        	RestoreZoom(savedInstanceState);
        }
        return frag;
    }


    void buildFileObserver()
    {
	    // Only content modifications are watched; other events fall to the default branch and are
	    // logged.
	    int mask=FileObserver.MODIFY;
	    Log.i(TAG,"Build observer with mask:"+mask+" based on:["+mSi.getPath()+"]");
	    
	    mFileObserver = new FileObserver(mSi.getPath(), mask) 
	    {
	        public void onEvent(int event, final String path)
	        {
	        	switch (event)
	        	{
	        	case FileObserver.MODIFY:
	        		Log.d(TAG,path+" modified:"+event);
	        		// Watching stops before the rebuild, so further writes during a build do not
	        		// start more threads; SectionBuilder turns watching back on.
	        		mFileObserver.stopWatching();
	        		refreshView();
	        		break;
	        	default:
	        		// 32768: watch removed (IN_IGNORED)
	        		if (event!=32768)
	        		{
	        			Log.w(TAG, "unexpected event:"+event+" ["+path+"]");
	        		}
	        	}
	        }
    	};
    }
    
    /**
     * Keeps sx and sy equal to the latest scroll offsets the WebView reports.
     */
    class MyWebView extends WebView
    { 
	   public MyWebView(Context context) 
	   {
	         super(context); 
	    }

	     @Override 	     
	     protected void onScrollChanged(int l,
	         int t,
	         int oldl,
	         int oldt)
	     {
        super.onScrollChanged(l, t, oldl, oldt);
        sx = l;
        sy = t;
	    }
   }

    int sx=0;
    int sy=0;
    
    /**
     * zx and zy are the view's scale, and zs is the WebView content scale last reported to
     * ZoomControl.
     */
    float zx=1.0f;
    float zy=1.0f;
    float zs=1.0f;
    
    /**
     * Scroll offsets taken from the last scroll gesture and reapplied after every page load.
     */
    int izx=0;
    int izy=0;

    
    class AddToTextView implements Runnable
    {
    	String mNext="";
    	AddToTextView(String txt)
    	{
    		mNext=txt;
    	}
    	
		@Override public void run()
		{
			// Wraps the text in a minimal HTML page; newlines become <br> so the line breaks stay
			// visible.
			final String prefix="<html><head><body nowrap=\"nowrap\"><FONT FACE=\"Lucida Console\"><font color='gray'/>";
    		final String suffix="</body></html>";
    		final String htmlversion=TextUtils.htmlEncode(mNext).replaceAll("\n", "<br>");
    		
			// When a scroll position is stored, the page turns grey until onPageFinished scrolls
			// back and sets it to white.
			if (izx!=0 || izy!=0)
			{
				if (!SnapshotSection.this.isVisible()) return;
				mWebView.setBackgroundColor(Color.parseColor("#808080"));
			}
			if (SnapshotSection.this.isVisible())
			{
				mWebView.getSettings().setDefaultFontSize(12);
				updateWebView(prefix+htmlversion+suffix);
			}
		}

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		void updateWebView(final String htmlversion) {
			if (SnapshotSection.this.isVisible())
			{
				// Reloading resets the scroll position, which is why ZoomControl restores izx and
				// izy afterwards.
				mWebView.loadDataWithBaseURL(null, htmlversion, "text/html", null, null);
			}
		}
    }
    
    
    static final boolean USE_WEBVIEW=true;
    
    class ZoomControl extends WebViewClient
    {
		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale)
		{
			super.onScaleChanged(view, oldScale, newScale);
			Log.d(TAG, "Scale: "+newScale);
			zs=newScale;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			if (izx!=0 || izy!=0)
			{
				mWebView.setBackgroundColor(Color.parseColor("#808080"));
			}
				Log.d(TAG, "Delay the scroll");
			// After a 500 ms delay, scrolls back to the stored offsets and restores the white
			// background.
			mWebView.postDelayed(new Runnable(){
				@Override public void run() {
					mWebView.scrollTo(izx,izy);
					mWebView.setBackgroundColor(Color.parseColor("#ffffff"));

				}}, 500);
		}
    }

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// The detector's result decides whether the touch is consumed, so single taps on dynamic
		// items are consumed and scrolls are not.
		return mSingleTapDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		Log.d(TAG, "onSingleTapUp");
		// Only dynamic items can pause; returning the flag consumes the tap only in that case.
		if (mSi.isDynamic())
		{
			mPaused=!mPaused;
		}
		showState();
		return mSi.isDynamic();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		// Stores the WebView's current offsets when the scroll gesture is reported, for the next
		// reload to restore.
		izx=mWebView.getScrollX();
		izy=mWebView.getScrollY();
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		return false;
	}
	
	void showState()
	{
		if (mSi.isDynamic())
		{
			// The toast names what the next tap will do: continue when paused, pause otherwise.
			Toast.makeText(getActivity(), (mPaused?getText(R.string.realtime_continue):getText(R.string.realtime_pause)), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Changes the config bundle held in the arguments in place and returns the section's previous
	 * value. Example: with {A:true, B:false, "Enable Plugin":false} and section B set to true, the
	 * result is B true, "Enable Plugin" true and A false. Non-Boolean entries are left as they
	 * are. The listener is told only when the bundle holds more than one key.
	 */
	boolean enableConfig(final String section, final boolean tf)
	{
		Bundle parent = this.getArguments();
		Log.i(TAG,"prepare config for:"+section+" using arguments (null?:"+(null==parent)+") config.");
		if (null!=parent)
		{
			Bundle cfg  = parent.getBundle(STATE_PLUGIN_CONFIG);
			if (null!=cfg)
			{
				boolean previous=cfg.getBoolean(section,  false);
				cfg.putBoolean(section, tf);
				cfg.putBoolean("Enable Plugin", true);
				//only 1 can be active at a time
				for (String id : cfg.keySet())
				{
					Object o = cfg.get(id);
					if (o.getClass().equals(Boolean.class))
					{
						boolean ov=(Boolean)o;
						if (ov)
						{
							if (!section.equals(id) && (!id.equals("Enable Plugin")))
							{
								cfg.putBoolean(id, false);
							}
						}
					}
				}
				Log.d(TAG, "cfgsz:"+cfg.size()+" lstr-null?:"+(null==mListener)+" prvenable?:"+previous);
				
				if (cfg.keySet().size()>1 && (null!=mListener))
				{
					Log.i(TAG,"Notify activity of config change required ("+section+")");
					mListener.pluginConfigChangeRequest("SnapshotPlugin", cfg, false);
				}
				return previous;
			}
		}
		return false;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// If the activity does not implement the interface, mListener stays null and every
			// caller checks for that.
			mListener=(PluginSelectedListener)activity;
		}
		catch (ClassCastException e)
		{
			Log.w(TAG,"Containing activity must implement "+PluginSelectedListener.class);
		}
	}

	/**
	 * Called from onCreateView after mWebView exists. The content scale is passed as a percent, so
	 * a zs of 1.5 gives an initial scale of 150.
	 */
	private void RestoreZoom(Bundle savedInstanceState)
	{
		try
		{
			zx=savedInstanceState.getFloat("zx", zx);
			zy=savedInstanceState.getFloat("zy", zy);
			zs=savedInstanceState.getFloat("zs", zs);
			Log.d(TAG,"Restore: "+zx+","+zy+","+zs);
			mWebView.setScaleX(zx);
			mWebView.setScaleY(zy);
			mWebView.setInitialScale((int)(zs*100.0f));
		}
		catch (Exception ex)
		{
			Log.e(TAG, ":"+ex.getMessage());
		}
	}

	/**
	 * Reads the view scale from the WebView now, but zs keeps the last value reported through
	 * onScaleChanged.
	 */
	private void SaveZoom(Bundle outState)
	{
		try
		{
			zx=mWebView.getScaleX();
			zy=mWebView.getScaleY();
			outState.putFloat("zx", zx);
			outState.putFloat("zy", zy);
			outState.putFloat("zs", zs);
			Log.d(TAG,"Save: "+zx+","+zy+","+zs);
		}
		catch (Exception ex)
		{
			Log.e(TAG, ":"+ex.getMessage());
		}
	}
}
