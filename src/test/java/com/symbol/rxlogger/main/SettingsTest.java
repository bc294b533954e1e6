/*
 * Host tests that walk the settings screens as a user would: open the menu item, pick a plugin
 * from the list, edit preferences through their dialogs, go back and press Save, then read
 * config.xml or the UI config file. Activities started by clicks are taken up with host.open and
 * closed with host.close. A one-element SettingsMain array lets openPluginSettings hand back the
 * outer screen besides the plugin screen it returns. Other tests cover input checks, password
 * masking, restarting only a changed plugin, and the About screen.
 */
package com.symbol.rxlogger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.widget.ListView;
import android.widget.TextView;

import com.symbol.rxlogger.ui.utils.UIConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class SettingsTest extends HostTest {

    /**
     * settings[0] is filled here as an out-parameter, because save later needs the outer screen.
     */
    private SettingsPlugin openPluginSettings(MainActivity main, SettingsMain[] settings, String plugin) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        host.run(100);
        settings[0] = host.open(main, SettingsMain.class);
        ListView list = settings[0].findViewById(R.id.settings_listview);
        assertEquals("Main", list.getAdapter().getItem(0));
        // Populating the items creates the row views, so getChildAt returns a row that can be
        // clicked.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            if (plugin.equals(list.getAdapter().getItem(i))) {
                // Every row whose label equals the plugin name is clicked, which starts the
                // plugin's screen for host.open below.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        return host.open(settings[0], SettingsPlugin.class);
    }

    /** Types text into the preference's dialog and presses OK, as a user would. */
    private void enter(SettingsPlugin screen, EditTextPreference pref, String text) {
        // Clicking the preference opens its edit dialog, whose EditText and OK button are then
        // used.
        pref.performClick(screen.getPreferenceScreen());
        pref.getEditText().setText(text);
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(50);
    }

    /** Leaves the plugin's screen with back, then presses Save, as a user would. */
    private void save(MainActivity main, SettingsMain settings, SettingsPlugin plugin) {
        // Back on the plugin screen comes first, then that screen is closed, then Save is pressed
        // on SettingsMain and SettingsMain is closed: the order a user's taps produce.
        plugin.onBackPressed();
        host.close(settings, plugin);
        settings.findViewById(R.id.settings_save_button).performClick();
        host.close(main, settings);
    }

    private static String configXml() throws Exception {
        return String.join("\n", lines(new File(RxLoggerService.CONFIG_PATH)));
    }

    @Test
    public void savedSettingsReachConfigXml() throws Exception {
        MainActivity main = launchMain();
        SettingsMain[] settings = new SettingsMain[1];
        SettingsPlugin plugin = openPluginSettings(main, settings, "Main");

        EditTextPreference interval = (EditTextPreference) plugin.findPreference("Log interval (msec)");
        // 0 is below the minimum of 1000, so a warning dialog appears and the text stays at its
        // default of 60000.
        enter(plugin, interval, "0");
        assertEquals("Invalid Interval. Please enter minimun Interval as 1000.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals("60000", interval.getText());
        enter(plugin, interval, "5000");
        save(main, settings[0], plugin);

        // Only the accepted 5000 must reach the saved file.
        assertTrue(configXml().contains("name=\"Log interval (msec)\" type=\"int\" value=\"5000\""));
    }

    @Test
    public void runningServiceRestartsOnlyTheChangedPlugin() throws Exception {
        MainActivity main = launchMain();
        setConfig("LogCatPlugin", "Enable Plugin", false);
        setConfig("Main", "System Resources", false);
        main.findViewById(R.id.start_button).performClick();
        host.run(1500);
        // With LogCat disabled and System Resources off, Start produces no Main0.txt buffer file.
        assertFalse(new File(ROOT, "Main0.txt").exists());

        SettingsMain[] settings = new SettingsMain[1];
        SettingsPlugin plugin = openPluginSettings(main, settings, "LogCatPlugin");
        // Plugin preference keys carry a colon and the plugin name; clicking the checkbox turns
        // LogCat on while the service runs.
        plugin.findPreference("Enable Plugin:LogCatPlugin").performClick(plugin.getPreferenceScreen());
        save(main, settings[0], plugin);
        runUntil(10000, () -> holds(mainLog(), "Logcat plugin starting"));

        assertTrue(new File(ROOT, "Main0.txt").exists());
        String rows = String.join("\n", lines(mainLog()));
        // One occurrence splits into two parts, giving a count of 1; each start message appearing
        // once shows that the unchanged ANR plugin was not restarted.
        assertEquals(1, rows.split("Logcat plugin starting", -1).length - 1);
        assertEquals(1, rows.split("ANR plugin starting", -1).length - 1);
    }

    @Test
    public void passwordSettingIsMasked() {
        MainActivity main = launchMain();
        SettingsPlugin plugin = openPluginSettings(main, new SettingsMain[1], "PushPullClientPlugin");

        EditTextPreference password = (EditTextPreference) plugin.findPreference("Password:PushPullClientPlugin");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getEditText().getInputType());
    }

    @Test
    public void textPreferencesCheckTheirInput() {
        MainActivity main = launchMain();
        // Zero and non-digit text are rejected for a count, and 3 is accepted.
        assertFalse(new NonZeroPreference(main, 5, "Log file count").validateInput("0"));
        assertFalse(new NonZeroPreference(main, 5, "Log file count").validateInput("12a"));
        assertTrue(new NonZeroPreference(main, 5, "Log file count").validateInput("3"));
        assertTrue(new FilePathPreference(main, "/x", "Log path").validateInput(ROOT.getParent() + "/new/dir"));
        // A path that climbs out with .. is rejected, as is an empty path, while a new folder
        // under storage is accepted.
        assertFalse(new FilePathPreference(main, "/x", "Log path").validateInput(ROOT.getParent() + "/new/../../etc"));
        assertFalse(new FilePathPreference(main, "/x", "Log path").validateInput(""));
        assertFalse(new SimpleStringPreference(main, "a", "Hostname").validateInput(""));
    }

    @Test
    public void uiSettingsAreSavedToTheUiConfigFile() throws Exception {
        MainActivity main = launchMain();
        shadowOf(main).clickMenuItem(R.id.action_ui_settings);
        SettingsMain settings = host.open(main, SettingsMain.class);
        // The UI settings screen is told apart by a title ending in (UI).
        assertTrue(settings.getTitle().toString().endsWith("(UI)"));
        settings.findViewById(R.id.settings_save_button).performClick();
        host.close(main, settings);

        assertTrue(new File(UIConfig.getPath()).exists());
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        MainActivity main = launchMain();
        shadowOf(main).clickMenuItem(R.id.acton_about);
        AboutActivity about = host.open(main, AboutActivity.class);

        // The expected text assumes the build's version name is 1.0.
        assertEquals("RxLogger 1.0", ((TextView) about.findViewById(R.id.textView1)).getText().toString());
    }
}
