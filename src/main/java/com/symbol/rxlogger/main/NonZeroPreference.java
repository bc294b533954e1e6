/*
 * Integer preference check that also rejects zero.
 */
package com.symbol.rxlogger.main;

import android.content.Context;
import android.util.Log;

class NonZeroPreference extends IntegerPreference {

    public NonZeroPreference(Context context, Object bundleObj, String title) {
	super(context, bundleObj, title);
    }

    @Override
    public boolean validateInput(String userInput) {
	boolean valid = super.validateInput(userInput);
	if (valid == true) {
	    // Parses only text the parent check accepted; a zero value turns an otherwise valid entry
	    // invalid.
	    if (0 != Integer.parseInt(userInput)) {
		valid = true;
	    } else {
		valid = false;
	    }
	}
	return valid;
    }

    @Override
    public String getInvalidMessage() {
	Log.d("InputVal", "Entry must be a valid integer between 1 - 2,147,483,647");
	return "Entry must be a valid integer between 1 - 2,147,483,647";
    }
}
