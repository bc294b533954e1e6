/*
 * Builds a preference screen that edits one sub-bundle of the config, which arrives with its name
 * in the SettingsMain extras. createPreferenceHierarchy turns each key into a category, text or
 * checkbox preference, in CONFIG_KEY_SET order when that list is present. For plugins (any name
 * but "Main") each preference key gets ":" plus the plugin name appended.
 * onSharedPreferenceChanged maps every stored change back onto mConfig by key and value type, and
 * onBackPressed returns mConfig and the name with RESULT_OK. The change listener is registered in
 * onResume and removed in onPause and onDestroy, so edits are tracked only while the screen is in
 * the foreground.
 */
package com.symbol.rxlogger.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.symbol.rxlogger.plugininterface.RxLoggerPluginInterface;

import java.util.ArrayList;
import java.util.StringTokenizer;

@SuppressWarnings({ "deprecation", "unused" })
public class SettingsPlugin extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
		 
    public static final String TAG = "RxLoggerSettings";
    public static final String VALIDATION_TAG = "InputVal";
    
	int PluginCount = 1;
	Bundle mConfig = null;
	String mPluginName = null;
	public static final String CATEGORY_PREFIX_KEY = "-+-+(o)";
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mConfig = this.getIntent().getBundleExtra(SettingsMain.SETTINGS_EXTRA_CONFIG);
	    mPluginName = this.getIntent().getStringExtra(SettingsMain.SETTINGS_EXTRA_PLUGIN_NAME);
	    if (mConfig != null && mPluginName != null) {
	    	try	{	
	    	// Any exception while building is only logged; the screen keeps whatever preferences
	    	// were added before it.
	    	createPreferenceHierarchy(mConfig);
	      }
	      catch (Exception e) {
	    	  Log.e(TAG, "onCreate:" + e.getMessage());
	    	  e.printStackTrace();
	      }
	    }
	}

    @Override
    protected void onResume() {
        //Set up a listener whenever a key changes		
        try	{	
        	// When onCreate built no screen, getPreferenceScreen returns null and the resulting
        	// exception is logged here.
        	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
        catch (NullPointerException npe) {
        	Log.e(TAG, "onResume:" + npe.getMessage());
        	
        }
        super.onResume();    	
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);    
    }
    
    @Override
    protected void onDestroy() {
    	Log.d(TAG, "onDestroy");
        super.onDestroy();
        //Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);        
    }    
	    
	/* returns a preference object based on the bundle object passed in */ 
	Preference buildPreference(Object bundleObject, String subKey) {
	    // Stays null for value types other than String, Integer and Boolean, for example a nested
	    // Bundle or a Long.
	    Preference pref = null;
	    
        // Check if we've got a category
		// Category is always of type String and the key prefixed with CATEGORY_PREFIX_KEY 
        if ((bundleObject.getClass() == String.class) && 
           subKey.startsWith(CATEGORY_PREFIX_KEY))
        {
            PreferenceCategory cat = new PreferenceCategory(this);
            cat.setTitle(bundleObject.toString());
            pref = cat;
        }
		else if (bundleObject.getClass() == String.class || bundleObject.getClass() == Integer.class) {
		   	// The factory picks the subclass and its input rules from the wording of the key;
		   	// setText then makes the bundle value the dialog's starting text.
		   	EditTextPreference etPref = SymbolTextPreference.createEditTextPreference(this, bundleObject, subKey);
	        etPref.setKey(subKey);
	        etPref.setText(bundleObject.toString());
	        pref = etPref;
		}
		else if (bundleObject.getClass() == Boolean.class) {
		    CheckBoxPreference cbPrefGen = new CheckBoxPreference(this);
		    cbPrefGen.setTitle(subKey);
		    cbPrefGen.setKey(subKey);
		    cbPrefGen.setChecked(true);
		    cbPrefGen.setChecked((Boolean)bundleObject);
		    pref = cbPrefGen;
		}
		
		return pref;
	}

	public PreferenceScreen createPreferenceHierarchy(Bundle config) {		
		// The screen is attached before it is filled, so it is already the activity's screen if
		// building throws midway.
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(root);
		PreferenceGroup currRoot = root;		
		boolean isPlugin = true;
		// Only the "Main" section keeps its bare keys.
		if (mPluginName.equals(SettingsMain.KEY_PREFCAT_MAIN_LOG)) {
			isPlugin = false;
		}
		
			       
        /* try to read the stored key set */
        ArrayList<String> keyList = config.getStringArrayList(RxLoggerPluginInterface.CONFIG_KEY_SET);
        if (keyList == null) {
        	/* we require the key set list to be present.  If we don't have
        	 * the key set list, then create one from the individual keys
        	 * we've got.
        	 */
        	keyList = new ArrayList<String>(config.size());
        	int i = 0;
            for (String key: config.keySet()) {
            	keyList.add(i++, key);
            }
        }
        
        
        /* loop thru each key of the passed in bundle object */

        for (int i = 0; i < keyList.size(); i++) {   
        	String subKey = keyList.get(i);
        	Object bundleObject = config.get(subKey);
        	
        	Preference currPref = buildPreference(bundleObject, subKey);
        	// Order starts at 1 and follows the key list, so the screen keeps the list's order
        	// instead of sorting by title.
        	currPref.setOrder(i + 1);
        	
	   	    if (isPlugin) {
	   	    	// change the key for all the items in this plugin.
	   	    	currPref.setKey(currPref.getKey() + ":" + mPluginName);
			}
   	        currRoot.addPreference(currPref);
	   	    // findPreference only sees preferences already added, so checkboxes listed before
	   	    // "Enable Plugin" get no dependency.
	   	    if (isPlugin && (null != currRoot.findPreference("Enable Plugin:" + mPluginName))) {	
	   	    	// make every checkbox depend on the plugin's enable checkbox,
	   	    	// except for that checkbox itself
	   	    	if (bundleObject.getClass() == Boolean.class && !subKey.contentEquals("Enable Plugin")) {
	   	    	  // With this dependency, the checkbox is disabled while the plugin's enable
	   	    	  // checkbox is unchecked.
	   	    	  currPref.setDependency("Enable Plugin:" + mPluginName);
		   	    }
	   	    }
        }         
     return root;
	}


	private void updatePrefSummary (Preference p) {
	    Log.d(TAG, "updatePrefSummary");
		if ( p instanceof EditTextPreference) {
	     	EditTextPreference editTextPref = (EditTextPreference) p;
	        // Shows the current text as the summary; other preference types keep the summary they
	        // have.
	        p.setSummary(editTextPref.getText());
	     }	
	}
	
	
	@Override
	public void onBackPressed() {
		Intent response = new Intent();
		// mConfig already holds every change recorded by onSharedPreferenceChanged, so it goes
		// back as is, and SettingsMain stores it under mPluginName.
		response.putExtra(SettingsMain.SETTINGS_EXTRA_CONFIG, mConfig);	
		response.putExtra(SettingsMain.SETTINGS_EXTRA_PLUGIN_NAME, mPluginName);	
		setResult(RESULT_OK, response);
		this.finish();
	}


	// Returns the default when the stored text is empty, parses to 0 or is no int. For example, "0"
	// gives the default and "250" gives 250.
	protected int getIntPref(SharedPreferences sharedPreferences, String key, int defaultInt) {
		int retVal = defaultInt;
		String inputVal = "";
		try {
			inputVal = sharedPreferences.getString(key, Integer.toString(defaultInt));
			if (inputVal.length() > 0) {
				if (0 != Integer.parseInt(inputVal)) {
					retVal = Integer.parseInt(inputVal);
				}
			}
		}
		catch (NumberFormatException e) {
			Log.d(VALIDATION_TAG, "getIntPref: " + inputVal + " is not a number");
		}
		finally {
			Log.d(VALIDATION_TAG, "getIntPref: " + key + " " + inputVal + "->" + Integer.toString(retVal));
		}
		return retVal;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String subkey) {
	    Log.d(TAG, "onSharedPreferenceChanged: subkey="+subkey);
	    // Plugin keys carry ":name", and the first token is the bundle key, e.g. "Enable Plugin:X"
	    // gives "Enable Plugin".
	    if (subkey.contains(":")) {    	    
	    	StringTokenizer tokens = new StringTokenizer(subkey, ":");
	    	String skey = tokens.nextToken();	
	    	// The type of the existing bundle value decides how the stored preference is read, so
	    	// a key's type in mConfig does not change.
	    	Object bundleObject = mConfig.get(skey);
	    	if (bundleObject.getClass() == String.class) {
	    		String keyValue = sharedPreferences.getString(subkey, "");	
	    		mConfig.putString(skey, keyValue);
	    	}
	    	else if (bundleObject.getClass() == Integer.class) {
	    		// Falls back to the current bundle value, or 1 if the key is absent, when the text
	    		// is empty, zero or not a number.
	    		int keyValue = getIntPref(sharedPreferences, subkey, mConfig.getInt(skey, 1));
	    		mConfig.putInt(skey, keyValue);
	    	}
	    	else if (bundleObject.getClass() == Boolean.class) {
	    		// The default true applies only when nothing is stored under the key.
	    		boolean keyValue = sharedPreferences.getBoolean(subkey, true);	    		
	    		mConfig.putBoolean(skey, keyValue);	
	    	}
	      }
	      else {
	    	// Main keys are stored without a suffix, so they match bundle keys directly.
	    	Object bundleObject = mConfig.get(subkey);
			if (bundleObject.getClass() == String.class) {
				String keyValue = sharedPreferences.getString(subkey, "");	
				mConfig.putString(subkey, keyValue);
			}
			else if (bundleObject.getClass() == Integer.class) {
				int keyValue = getIntPref(sharedPreferences, subkey,  mConfig.getInt(subkey, 1));
				mConfig.putInt(subkey, keyValue);
			}
			else if (bundleObject.getClass() == Boolean.class) {
				boolean keyValue = sharedPreferences.getBoolean(subkey, true);
				mConfig.putBoolean(subkey, keyValue);	
			}
	    }
	    
	    // Only the bare key matches, so this check runs only for the Main section, since plugin
	    // keys carry a suffix.
	    if (subkey.equals("Log interval (msec)" )) {
	
	    	Preference prefLog = findPreference(subkey);
	    	String str = sharedPreferences.getString(subkey, "");
	    	int num = 0;
	    	
	    	try {
	    		num = Integer.parseInt(str);
	    		// The toast is only a notice; mConfig was already updated above.
	    		if (num > 0) {
	    			prefLog.setSummary(sharedPreferences.getString(subkey, "")+ " msec");
	    		} else {
	    			Toast.makeText(getApplicationContext(), "Invalid entry.  Please enter a valid number.", Toast.LENGTH_SHORT).show();
	    		}
	    	} catch (NumberFormatException e) {
	    		Log.d(TAG, str +" is not a number");
	    		Toast.makeText(getApplicationContext(), "Invalid entry.  Please enter a valid number.", Toast.LENGTH_SHORT).show();
	    	}
	    	
	    }
	
		// Runs last, so for a text preference the raw text, e.g. "250", replaces the "250 msec"
		// summary set just above.
		updatePrefSummary(findPreference(subkey));
	}		

}
