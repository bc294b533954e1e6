/*
 * Screen that shows the app name from resources and the version from the shared VersionHelper,
 * joined by one space.
 */
package com.symbol.rxlogger.main;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the application name and its version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView text = (TextView) findViewById(R.id.textView1);
        // When the manifest has no version name, getVersion gives an empty string, so the text is
        // the name followed by a trailing space.
        text.setText(getText(R.string.app_name) + " " + VersionHelper.getInstance(this).getVersion());
    }
}
