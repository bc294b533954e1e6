/*
 * Text preference for plain strings: the field takes text without suggestions, and an entry passes
 * only when non-null and non-empty, otherwise the not-empty message is shown.
 */
package com.symbol.rxlogger.main;

import android.content.Context;
import android.text.InputType;

class SimpleStringPreference extends SymbolTextPreference {

	public SimpleStringPreference(final Context context, final Object bundleObj,
			final String title) {
		super(context, bundleObj, title);
		getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	@Override
	public boolean validateInput(String userInput) {
		if (null == userInput) return false;
		return (userInput.length() > 0);
	}

	@Override
	public String getInvalidMessage() {
		return "Entry must not be empty.";
	}

}
