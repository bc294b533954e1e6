/*
 * Shows a list of font sizes and reports the chosen one as a TextSize to the hosting activity.
 * onAttach takes the activity as the listener when it implements FontSizeSelectionListener;
 * otherwise it logs a warning, and onClick then drops selections.
 */
package com.symbol.rxlogger.ui.readers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.symbol.rxlogger.main.R;

public class FontSizeDialog extends DialogFragment implements
		DialogInterface.OnClickListener {
	private static final String TAG = "FontSizeDialog";

	public enum TextSize {
		SMALL, MEDIUM, LARGE
	}

	public interface FontSizeSelectionListener {
		void onFontSelection(TextSize size);
	}

	/**
	 * Stays null if the activity does not implement the interface, which onClick checks before
	 * dispatching.
	 */
	FontSizeSelectionListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mListener = (FontSizeSelectionListener) activity;
		} catch (ClassCastException cce) {
			Log.w(TAG, "Activity (" + activity.getClass().getSimpleName()
					+ "does not implement FontSizeSelectionListener");
		}

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Font Size");
		String[] sizes = getResources().getStringArray(R.array.font_sizes);
		builder.setItems(sizes, this);

		return builder.create();
	}

	/**
	 * The tapped index follows the order of R.array.font_sizes: 0, 1 and 2 map to SMALL, MEDIUM
	 * and LARGE, and any further entry is only logged.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mListener != null)
			switch (which) {
			case 0:
				mListener.onFontSelection(TextSize.SMALL);
				break;
			case 1:
				mListener.onFontSelection(TextSize.MEDIUM);
				break;
			case 2:
				mListener.onFontSelection(TextSize.LARGE);
				break;
			default:
				Log.e(TAG, "No mapping from " + which);
			}
	}

}
