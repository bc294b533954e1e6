/*
 * Asks for a string to highlight and passes it to the hosting activity, or tells the activity to
 * clear the highlight. The constructor seeds the text field and onAttach binds the listener.
 * onCreateDialog builds a view with set and clear buttons, and onClick reads the field back when
 * set is pressed.
 */
package com.symbol.rxlogger.ui.readers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.symbol.rxlogger.main.R;

public class HighlightDialog extends DialogFragment implements
		DialogInterface.OnClickListener {
	private static final String TAG = "HighlightDialog";

	/**
	 * Text shown in the field when the dialog opens; only non-empty values are kept, so null and
	 * "" both leave the field as inflated.
	 */
	protected String mCurrText;

	public interface HighlightStringListener {
		void onSetHighlightString(String str);

		void onClearHighlightString();		
	}
	
	HighlightStringListener mListener;
	
	public HighlightDialog(String current) {

		if (current != null && current.length() > 0){
			mCurrText = current;
		}    	
	}

	public HighlightDialog() {
		this(null);
	}

	/**
	 * If the activity does not implement the listener, a no-op DefaultListener takes its place, so
	 * onClick never calls through null.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (HighlightStringListener) activity;
		} catch (ClassCastException cce) {
			Log.e(TAG, "Implement HighlightStringListener:" + activity.getClass().getSimpleName());
		} finally {
			if (mListener == null) {
				mListener = new DefaultListener();
			}
		}
	}
	
	class DefaultListener implements HighlightStringListener {

		@Override
		public void onSetHighlightString(String str) {
			
		}

		@Override
		public void onClearHighlightString() {
			
		}		
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View diagView  = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_highlight, null);
		if (mCurrText != null) {
			TextView txt = (TextView) diagView.findViewById(R.id.highlight_string);
			txt.setText(mCurrText);
		}
		builder.setView(diagView).setPositiveButton(
				getText(R.string.file_tail_highlight_set),
				this).setNegativeButton(
						getText(R.string.file_tail_highlight_clear),
						this);

		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The set button passes the field's text with surrounding whitespace trimmed, so "  err "
		// becomes "err"; any other button clears.
		if (which == Dialog.BUTTON_POSITIVE) {
			// Looks the field up through getDialog, since the inflated view is not kept in a
			// field.
			TextView txt = (TextView) getDialog().findViewById(R.id.highlight_string);
			mListener.onSetHighlightString( txt.getText().toString().trim());
		} else {
			mListener.onClearHighlightString();
		}
	}

}
