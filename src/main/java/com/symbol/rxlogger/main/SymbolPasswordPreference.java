/*
 * Masked text preference: typed characters are hidden, and any non-null, non-empty entry passes;
 * rejected entries get the base class's default invalid message.
 */
package com.symbol.rxlogger.main;

import android.content.Context;
import android.text.InputType;

class SymbolPasswordPreference extends SymbolTextPreference {

	
	public SymbolPasswordPreference(Context context,
			Object bundleObj, String title) {
		super(context, bundleObj, title);	
		getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}
	
	public boolean validateInput(String userInput) {
		if (null == userInput) return false;
		
		return (userInput.length() > 0);
	}
	
	
	

}
