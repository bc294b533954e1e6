/*
 * Lists each top-level key of the config bundle passed in SETTINGS_EXTRA_CONFIG, with "Main" moved
 * to the top. Tapping an entry opens SettingsPlugin for that key's sub-bundle. The edited
 * sub-bundle comes back through onActivityResult and replaces that key in the working copy
 * mConfig. Save returns the whole copy with RESULT_OK; Cancel finishes without setting a result,
 * so the caller receives the default canceled result.
 */
package com.symbol.rxlogger.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsMain extends Activity {

	public static final String TAG = "RxLoggerSettings";
	public static final String KEY_PREFCAT_MAIN_LOG = "Main";
	Bundle mConfig = null;
	Context mContext = null;
	public static final String SETTINGS_EXTRA_CONFIG = "com.symbol.androidmonitor.settingsextraconfig";
	public static final String SETTINGS_EXTRA_TITLE = "com.symbol.androidmonitor.title";
	public static final String SETTINGS_EXTRA_PLUGIN_NAME = "com.symbol.androidmonitor.settingsextraname";
	public static final int PLUGIN_SETTINGS_RESULT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		Bundle origConfig = this.getIntent().getBundleExtra(SETTINGS_EXTRA_CONFIG);
		setContentView(R.layout.activity_settings);

        // Wipes every value in the app's default shared preferences, which the preference screens
        // of SettingsPlugin use, before any editing starts.
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
	    // Edits go into this copy; the bundle in the intent is not modified.
	    mConfig = new Bundle(origConfig);
        
		if (mConfig != null) {
			ListView listView = (ListView) findViewById(R.id.settings_listview); 
			ArrayList <String> list = new ArrayList<String>(); 
			ArrayAdapter <String>adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list); 
			// Bundle key order is not defined, so only the position of "Main" is fixed; inserting
			// it at index 0 puts it first whenever it is met.
			for (String key: mConfig.keySet()) {
				if (key.equals(KEY_PREFCAT_MAIN_LOG)) {
					list.add(0, key);
				}
				else {
					list.add(key);
				}
			}
			listView.setAdapter(adapter); 
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					TextView tv = (TextView) view;
					Log.d(TAG, tv.getText() + " clicked");
					String pluginName = tv.getText().toString();
					// Only values that are nested Bundles open the plugin screen; for any other
					// value getBundle gives null and the tap does nothing.
					Bundle b = mConfig.getBundle(pluginName);
					if (b != null) {
						Intent i = new Intent(mContext, SettingsPlugin.class);
						i.putExtra(SETTINGS_EXTRA_CONFIG, b);
						i.putExtra(SETTINGS_EXTRA_PLUGIN_NAME, pluginName);
						// The request code lets onActivityResult pick out this reply.
						startActivityForResult(i, PLUGIN_SETTINGS_RESULT);
					}
					
				}
			});
	
        		    
		    Button buttonSave = (Button)findViewById(R.id.settings_save_button);
		    Button buttonCancel = (Button)findViewById(R.id.settings_cancel_button);
			buttonSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (null != mConfig) {
						Intent response = new Intent();
						response.putExtra(SETTINGS_EXTRA_CONFIG, mConfig);
						setResult(RESULT_OK, response);	
						finish();
					}	
				}
			});

			buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		// Falls back to the activity's own label when the caller gives no title.
		String title = this.getIntent().getStringExtra(SETTINGS_EXTRA_TITLE);
		if (title == null) {
			title = (String) getTitle();
		}
		setTitle(title);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PLUGIN_SETTINGS_RESULT) {
            if (resultCode == Activity.RESULT_OK && null != data) {
            	Bundle config = data.getBundleExtra(SETTINGS_EXTRA_CONFIG);
            	String pluginName = data.getStringExtra(SETTINGS_EXTRA_PLUGIN_NAME);
            	if (config != null && pluginName != null) {
            		Log.d(TAG, "Received plugin settings");
            		// Replaces that plugin's entry in the working copy only; the caller sees it
            		// after Save.
            		mConfig.putBundle(pluginName, config);
            	}
            }
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
}
