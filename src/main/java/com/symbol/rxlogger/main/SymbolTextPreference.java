package com.symbol.rxlogger.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.util.Log;

/* This class is meant to be used for preferences of type Edit Text
 * so that a set of common functionality such as validation and 
 * and input type can be applied to the different types of preferences
 * using this base class
 */

abstract class SymbolTextPreference extends EditTextPreference {
    
	
	/**
	 * Text put back into the edit field when validation fails. It stays empty when the bundle
	 * value is null.
	 */
	protected String mDefaultText = "";
	
	public abstract boolean validateInput(final String userInput);  
	
	public SymbolTextPreference(final Context context, final Object bundleObj, final String title) {
		super(context);
		
		if (bundleObj != null) {
			mDefaultText = bundleObj.toString();
		}

		setTitle(title);
		setSummary(mDefaultText);
		setDefaultValue(mDefaultText);
	}
	
	/**
	 * Matching is on the lowercased title. Integer values get NonZeroPreference. A title ending in
	 * "log path", or containing "directory" together with "local" or "temp", gets
	 * FilePathPreference, e.g. "Temp Directory". Titles ending in "password" get the masked
	 * SymbolPasswordPreference. Other strings get SimpleStringPreference, except titles ending in
	 * "filter". Those, and null values, get a plain EditTextPreference from the finally block.
	 */
	static EditTextPreference createEditTextPreference(final Context context, final Object bundleObj, final String title) {     
		EditTextPreference txt = null;
		
		try {
			if (null != bundleObj) {
				if (bundleObj.getClass() == Integer.class) {
		             txt = new NonZeroPreference(context, bundleObj, title);
		        } 
				
				else if (bundleObj.getClass() == String.class) {  
					String lowercaseKey = title.toLowerCase();
					
					if (lowercaseKey.endsWith("log path")) {
			            txt = new FilePathPreference(context, bundleObj, title);
				    } else if (lowercaseKey.endsWith("password")) {
				        txt = new SymbolPasswordPreference(context, bundleObj, title);
				    } else if (!lowercaseKey.endsWith("password") && !lowercaseKey.endsWith("filter")) {
						if (lowercaseKey.contains("directory") && 
				            (lowercaseKey.contains("local") || lowercaseKey.contains("temp"))) {	
				            txt = new FilePathPreference(context, bundleObj, title);
					    } 
					    
						if (txt == null) {
							txt = new SimpleStringPreference(context, bundleObj, title);
						}
				    }
				}
			}
	     		
		   }
		   catch (Exception e) { // should only be RuntimeException
			  // Fallback used when a constructor throws. The finally block also covers the case
			  // where no branch matched.
			  if (txt == null) {
				 txt = new EditTextPreference(context);
       	         txt.setTitle(title);
       	         if (null != bundleObj) {
       	             txt.setSummary(bundleObj.toString());
       	             txt.setDefaultValue(bundleObj.toString());
       	         }
			  }
       	 }
         finally { 
    	    if (txt == null) {
	    	   txt = new EditTextPreference(context);
	    	   txt.setTitle(title);
	    	   if (bundleObj != null) {
	    	       txt.setSummary(bundleObj.toString());
	    	       txt.setDefaultValue(bundleObj.toString());
	    	   }
	        }        	 
         }
         
		 return txt;
	}

    //Called when the user clicks "OK" or "Cancel"
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
    	// On OK, keys containing "log interval" must parse as an int of at least 1000. Input such
    	// as "500", or over 2147483647, shows an alert and resets the field to mDefaultText.
    	// Otherwise the subclass validation runs.
    	String userInput = this.getEditText().getText().toString();
    	final String MIN_INTERVAL = "Invalid Interval. Please enter minimun Interval as 1000.";
    	final String MAX_INT = "Exceed Integer Limits.";
    	final String INTERVAL_KEY = "log interval"; 
	    String intervalkey = this.getKey();
	    Integer minInterval = 0;
    	
        switch (which) {
	    	case DialogInterface.BUTTON_POSITIVE:
	    		Log.d(SettingsPlugin.VALIDATION_TAG, "Validate:[" + userInput + "] using:" + this.getClass().toString());
				

				if(intervalkey.toLowerCase().contains(INTERVAL_KEY)){
					// declare alert dialog to show Min Interval Warning
					AlertDialog.Builder intervalAlert = new AlertDialog.Builder(this.getContext());
    	
			    	// following conversion does not allow more than 10 digits.
					try {
						minInterval = Integer.parseInt(userInput);
					}
					catch(NumberFormatException e) {
						AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
						alert.setMessage(MAX_INT);
						alert.setNeutralButton("Close", null)
						.show();
						
						this.getEditText().setText(mDefaultText.toCharArray(), 0, mDefaultText.length());
						// Leaves the switch and skips validateInput, but super.onClick still runs
						// with the reset text.
						break;
					}

					// check for Min Interval.
					if(minInterval < 1000)
					{			        	
			            intervalAlert.setMessage(MIN_INTERVAL);
			            intervalAlert.setNeutralButton("Close", null).show();
			            this.getEditText().setText(mDefaultText.toCharArray(), 0, mDefaultText.length());
					    break;
					}
				}
                
				// validation through derived class implementation
	    		if 	(!this.validateInput(userInput)) 
	    		{    	
                    AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
                    alert.setMessage(getInvalidMessage());
                    alert.setNeutralButton("Close", null)
                    .show();
                    
                    this.getEditText().setText(mDefaultText.toCharArray(), 0, mDefaultText.length());
	    		}
	    		break;
	    	case DialogInterface.BUTTON_NEGATIVE:
	    		break;
        }
        // Runs for every button, so any text reset above is what EditTextPreference handles.
        super.onClick(dialog, which);
    }
	
	public String getInvalidMessage() {
		return "Invalid Entry";
	}

}
