/*
 * Checks the main screen as built: the Start and Stop button labels, and that the options menu,
 * filled into a RoboMenu, holds the settings and UI settings items.
 */
package com.symbol.rxlogger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class MainActivityTest extends HostTest {
    @Test
    public void opensWithStartStopButtonsAndMenu() {
        MainActivity activity = launchMain();

        assertEquals("Start", ((Button) activity.findViewById(R.id.start_button)).getText().toString());
        assertEquals("Stop", ((Button) activity.findViewById(R.id.stop_button)).getText().toString());
        RoboMenu menu = new RoboMenu(activity);
        // The fake menu isn't attached to the activity, so the menu is filled by calling
        // onCreateOptionsMenu directly.
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_settings));
        assertNotNull(menu.findItem(R.id.action_ui_settings));
    }
}
