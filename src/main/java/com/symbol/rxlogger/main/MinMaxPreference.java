package com.symbol.rxlogger.main;

import android.content.Context;

/**
 * Integer preference that delegates validation to {@link IntegerPreference}.
 */
class MinMaxPreference extends IntegerPreference {

	public MinMaxPreference(Context context, Object defval, String keyPath) {
		super(context, defval, keyPath);
		
	}
	
	@Override
	public boolean validateInput(String newVal) {
		// Adds no checks of its own, so the result is exactly IntegerPreference's validation.
		return super.validateInput(newVal);
	}	

}
