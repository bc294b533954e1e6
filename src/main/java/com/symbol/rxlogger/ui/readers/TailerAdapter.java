/*
 * Renders each string as a monospace row at one of three text sizes, and marks rows containing the
 * current search string with bold text on a grey background. The search string and text size are
 * shared state: setters change them, and getView reads them each time a row is drawn. Every
 * constructor starts with no search string and medium size.
 */
package com.symbol.rxlogger.ui.readers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class TailerAdapter extends ArrayAdapter<String> {

	private static final String TAG = "TailerAdapter";

	/**
	 * Null means no highlighting; setSearchString stores an empty key as null.
	 */
	String mSearchString;
	FontSizeDialog.TextSize mTextSize;
	public TailerAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mSearchString = null;
		mTextSize = FontSizeDialog.TextSize.MEDIUM;
	}
	
	public TailerAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);

		mSearchString = null;
		mTextSize = FontSizeDialog.TextSize.MEDIUM;
	}

	public TailerAdapter(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);

		mSearchString = null;
		mTextSize = FontSizeDialog.TextSize.MEDIUM;
	}
	
	public TailerAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);

		mSearchString = null;
		mTextSize = FontSizeDialog.TextSize.MEDIUM;
	}

	public TailerAdapter(Context context, int resource, int textViewResourceId,
			String[] objects) {
		super(context, resource, textViewResourceId, objects);

		mSearchString = null;
		mTextSize = FontSizeDialog.TextSize.MEDIUM;
	}

	public TailerAdapter(Context context, int resource, int textViewResourceId,
			List<String> objects) {
		super(context, resource, textViewResourceId, objects);

		mSearchString = null;
		mTextSize = FontSizeDialog.TextSize.MEDIUM;
	}
	
	/**
	 * Always returns true, and an empty key acts like clearSearchString.
	 */
	public boolean setSearchString(String key) {

		Log.i(TAG, "Setting highlight string to:["+key+"]");
		mSearchString = key;

		// prevent zero length strings
		if (mSearchString != null && mSearchString.length() == 0)
		{
			mSearchString = null;
		}
		
		return true;
	}

	public String getSearchString() { return mSearchString; }
	public void clearSearchString() { mSearchString = null; }

	public void setTextSize(FontSizeDialog.TextSize size) { mTextSize = size; }
	public FontSizeDialog.TextSize getTextSize() { return mTextSize; }

	float getScaledPixel() {

		// SMALL gives 8, MEDIUM gives 12, and any other value, null included, gives 16, which
		// getView applies in sp units.
		return (mTextSize == FontSizeDialog.TextSize.SMALL ? 8.0f : (mTextSize == FontSizeDialog.TextSize.MEDIUM ? 12.0f : 16.0f));
	}
	
	/**
	 * Runs after getView has reset the row, so its bold style and grey background override those
	 * defaults.
	 */
	protected void OnViewMatch(View matching) {
		
		TextView txtview = (TextView)matching.findViewById(android.R.id.text1);
		txtview.setTypeface(Typeface.MONOSPACE,Typeface.BOLD);
		txtview.setBackgroundColor(0xffd0d0d0);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The superclass may hand back a recycled convertView, so each style is reset to normal on
		// white before the match test; otherwise a row that was highlighted earlier could stay
		// highlighted.
		View rowview = super.getView(position, convertView, parent);
		TextView txtview = (TextView)rowview.findViewById(android.R.id.text1);
		txtview.setTypeface(Typeface.MONOSPACE,Typeface.NORMAL);
		txtview.setTextSize(TypedValue.COMPLEX_UNIT_SP, getScaledPixel());
		txtview.setHeight(30);
		txtview.setMinimumHeight(30);
		txtview.setMaxLines(10);
		txtview.setBackgroundColor(0xffffffff);

		// Case-sensitive substring test, so "ERR" matches "E ERROR" but not "error".
		if (mSearchString != null && mSearchString.length() > 0 && txtview.getText().toString().contains(mSearchString)) {

			OnViewMatch(rowview);
		}
		return rowview;
	}
}
