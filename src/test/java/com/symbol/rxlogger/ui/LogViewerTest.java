/*
 * Drives the log viewer UI under Robolectric and checks what each viewer shows and what settings
 * it writes to UIConfig.getPath(). openViewer starts LogViewerActivity from the main activity's
 * view button through host.open. select then clicks a row of the list fragment in
 * logviewer_frag_container, and items reads back a list's rows as text. The viewers covered are
 * the main log, klogger, logcat, snapshots, the archived-data browser and the file follower. Each
 * action is followed by host.run, so posted work and tailing threads catch up before the
 * assertions.
 */
package com.symbol.rxlogger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.symbol.rxlogger.main.AboutActivity;
import com.symbol.rxlogger.main.HostTest;
import com.symbol.rxlogger.main.MainActivity;
import com.symbol.rxlogger.main.R;
import com.symbol.rxlogger.main.SettingsMain;
import com.symbol.rxlogger.ui.readers.FileFollowerActivity;
import com.symbol.rxlogger.ui.readers.LogBrowser;
import com.symbol.rxlogger.ui.readers.TailerAdapter;
import com.symbol.rxlogger.ui.snapshot.SnapshotSection;
import com.symbol.rxlogger.ui.utils.UIConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LogViewerTest extends HostTest {
    /**
     * Set by openKlogger, so tests using that helper can still reach the activity for menu clicks.
     */
    private LogViewerActivity viewer;

    /**
     * The click only records a start intent. host.open builds the activity from a parcelled copy
     * of it and throws if a different activity was started.
     */
    private LogViewerActivity openViewer(MainActivity main) {
        main.findViewById(R.id.view_button).performClick();
        LogViewerActivity viewer = host.open(main, LogViewerActivity.class);
        host.run(300);
        return viewer;
    }

    private Fragment shown(LogViewerActivity viewer) {
        // Letting 300 ms pass first makes a fragment transaction committed by a click take effect
        // before the lookup.
        host.run(300);
        return viewer.getFragmentManager().findFragmentById(R.id.logviewer_frag_container);
    }

    private Fragment select(LogViewerActivity viewer, String row) {
        ListFragment list = (ListFragment) shown(viewer);
        ListView lv = list.getListView();
        // Clicks every row whose text equals row. When none matches, nothing is clicked and the
        // fragment already shown is returned.
        for (int i = 0; i < lv.getCount(); i++) {
            if (row.equals(lv.getAdapter().getItem(i).toString())) {
                lv.performItemClick(null, i, i);
            }
        }
        return shown(viewer);
    }

    private static List<String> items(ListAdapter adapter) {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf turns a null item into "null" instead of throwing.
            all.add(String.valueOf(adapter.getItem(i)));
        }
        return all;
    }

    private static void write(File f, String text, boolean append) throws Exception {
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f, append)) {
            w.write(text);
        }
    }

    /** Opens the klogger viewer on a kernel log that holds these lines. */
    private ListFragment openKlogger(String text) throws Exception {
        MainActivity main = launchMain();
        File klog = new File(ROOT, "klog/KLog0.txt");
        // The plugin's Log Path is the folder holding KLog0.txt, not the file itself.
        setConfig("KernelLogPlugin", "Log Path", klog.getParent());
        write(klog, text, false);
        viewer = openViewer(main);
        return (ListFragment) select(viewer, "klogger");
    }

    @Test
    public void mainLogShowsTheHeaderBesideTheLastRowFromTheConfiguredPath() throws Exception {
        MainActivity main = launchMain();
        setConfig("Main", "Log path", ROOT + "/custom/");
        setConfig("Main", "System Resources", false);
        main.findViewById(R.id.start_button).performClick();
        host.run(1500);

        LogViewerActivity viewer = openViewer(main);
        // The top-level list must hold exactly these four viewers, in this order.
        assertEquals(List.of("Main Log", "Snapshots", "Logcat", "klogger"), items(((ListFragment) shown(viewer)).getListAdapter()));
        ListFragment mainLog = (ListFragment) select(viewer, "Main Log");

        // The first file in ROOT/custom is read. Splitting with limit -1 keeps empty trailing
        // fields. For a last row "1/1/26 1:00:00 AM,12,..." last[0] is "1/1/26 1:00:00 AM", which
        // must equal the value beside the Date/Time header.
        List<String> rows = lines(new File(ROOT, "custom").listFiles()[0]);
        String[] last = rows.get(rows.size() - 1).split(",", -1);
        Map<?, ?> first = (Map<?, ?>) mainLog.getListAdapter().getItem(0);
        assertEquals("Date/Time", first.get("name"));
        assertEquals(last[0], first.get("value"));
    }

    @Test
    public void mainLogFollowsTheFileThatReplacesAPurgedOne() throws Exception {
        MainActivity main = launchMain();
        // A 1 s interval, one file of at most 1 KB: during the 8 s run the main log is expected to
        // replace its file, and the viewer must follow the new one.
        setConfig("Main", "Log interval (msec)", 1000);
        setConfig("Main", "Log file count", 1);
        setConfig("Main", "Log max size (KB)", 1);
        ListFragment mainLog = (ListFragment) select(openViewer(main), "Main Log");
        host.run(8000);
        java.util.function.BooleanSupplier shownIsLast = () -> {
            try {
                List<String> rows = lines(mainLog());
                // Holds when the file's last row begins with the shown Date/Time value plus a
                // comma, so its first column matches. Any exception while reading counts as false,
                // and runUntil keeps polling.
                return rows.get(rows.size() - 1).startsWith(((Map<?, ?>) mainLog.getListAdapter().getItem(0)).get("value") + ",");
            } catch (Exception e) {
                return false;
            }
        };

        runUntil(3000, shownIsLast);
        assertTrue(shownIsLast.getAsBoolean());
    }

    @Test
    public void aRecreatedViewerStillSavesPluginSettings() throws Exception {
        LogViewerActivity viewer = openViewer(launchMain());
        Bundle saved = new Bundle();
        // The saved state and the same intent build a fresh activity, as after recreation. The new
        // instance must still be able to persist plugin changes.
        viewer.onSaveInstanceState(saved);
        LogViewerActivity again = Robolectric.buildActivity(LogViewerActivity.class, viewer.getIntent()).setup(saved).get();

        // The bundle is copied, so the change is made in the request and not in mMergedUIConfig
        // itself.
        Bundle snapshot = new Bundle(again.mMergedUIConfig.getBundle("SnapshotPlugin"));
        snapshot.putInt("Log Interval (ms)", 4321);
        assertTrue(again.pluginConfigChangeRequest("SnapshotPlugin", snapshot, false));
        assertTrue(holds(new File(UIConfig.getPath()), "value=\"4321\""));
    }

    @Test
    public void kloggerTailsTheKernelLogOnceAndKeepsItsPathOutOfTheUiConfig() throws Exception {
        ListFragment follower = openKlogger("<6>one\n<6>two\n");
        host.run(500);
        // The running KernelLog plugin appends this machine's kernel log behind them.
        assertEquals(List.of("<6>one", "<6>two"), items(follower.getListAdapter()).subList(0, 2));
        // Appends a line to the followed kernel log. After 800 ms the follower must show
        // "<6>three" once, and "<6>one" must still appear only once, so rows already shown are not
        // added again.
        write(new File(ROOT, "klog/KLog0.txt"), "<6>three\n", true);
        host.run(800);
        List<String> shown = items(follower.getListAdapter());
        assertEquals(1, shown.stream().filter("<6>one"::equals).count());
        assertEquals(1, shown.stream().filter("<6>three"::equals).count());

        // Resubmitting the plugin's unchanged bundle makes the viewer write the UI config. That
        // file must then contain no plgnmkey entry and no entry named path.
        viewer.pluginConfigChangeRequest("KernelLogPlugin", viewer.mMergedUIConfig.getBundle("KernelLogPlugin"), false);
        String ui = String.join("\n", lines(new File(UIConfig.getPath())));
        assertFalse(ui.contains("plgnmkey"));
        assertFalse(ui.contains("name=\"path\""));
    }

    @Test
    public void logcatTailsTheCombinedLogAndItsMenuPicksTheBuffers() throws Exception {
        MainActivity main = launchMain();
        LogViewerActivity viewer = openViewer(main);
        ListFragment logcat = (ListFragment) select(viewer, "Logcat");
        // Three seconds lets the logcat viewer show the app's own log lines, which Host writes to
        // target/logcat.txt.
        host.run(3000);
        assertTrue(items(logcat.getListAdapter()).stream().anyMatch(l -> l.contains("RxLoggerService")));

        // Choosing the event-buffer menu item must store both the event buffer and combined logcat
        // as true in the UI config file.
        shadowOf(viewer).clickMenuItem(R.id.menu_logcat_event);
        host.run(500);
        String ui = String.join("\n", lines(new File(UIConfig.getPath())));
        assertTrue(ui.contains("name=\"Enable event buffer\" type=\"boolean\" value=\"true\""));
        assertTrue(ui.contains("name=\"Enable combined logcat\" type=\"boolean\" value=\"true\""));
    }

    @Test
    public void highlightAndTextSizeActOnTheOpenViewer() throws Exception {
        ListFragment follower = openKlogger("<6>usb connected\n");

        shadowOf(viewer).clickMenuItem(R.id.filefollower_search);
        host.run(100);
        AlertDialog highlight = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) highlight.findViewById(R.id.highlight_string)).setText("usb");
        // Confirming the highlight dialog hands the typed text to the TailerAdapter as its search
        // string.
        highlight.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertEquals("usb", ((TailerAdapter) follower.getListAdapter()).getSearchString());

        shadowOf(viewer).clickMenuItem(R.id.filefollower_txt_size);
        host.run(100);
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text size dialog offers three choices. Item 2 must give row 0 a larger text size
        // than item 0, measured each time on a freshly built view.
        assertEquals(3, sizes.getListView().getCount());
        shadowOf(sizes).clickOnItem(2);
        host.run(100);
        float large = ((TextView) follower.getListAdapter().getView(0, null, follower.getListView())).getTextSize();
        shadowOf(viewer).clickMenuItem(R.id.filefollower_txt_size);
        host.run(100);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        host.run(100);
        float small = ((TextView) follower.getListAdapter().getView(0, null, follower.getListView())).getTextSize();
        assertTrue(large > small);
    }

    @Test
    public void theViewerMenuOpensUiSettingsAndAbout() throws Exception {
        LogViewerActivity viewer = openViewer(launchMain());
        shadowOf(viewer).clickMenuItem(R.id.action_ui_settings);
        SettingsMain settings = host.open(viewer, SettingsMain.class);
        settings.findViewById(R.id.settings_save_button).performClick();
        // The file is deleted after the save click, so the existence check below proves it is
        // written again when host.close hands the settings result back to the viewer.
        new File(UIConfig.getPath()).delete();
        host.close(viewer, settings);
        assertTrue(new File(UIConfig.getPath()).exists());

        shadowOf(viewer).clickMenuItem(R.id.acton_ui_about);
        // host.open throws unless the About menu item started AboutActivity, so this line is the
        // check.
        host.open(viewer, AboutActivity.class);
    }

    @Test
    public void snapshotsListTheSectionsAndOpenOne() throws Exception {
        MainActivity main = launchMain();
        File snap = new File(ROOT, "snapshots/snap_1.txt");
        write(snap, "#@# Top\nload 50% <high> & rising\n#@# CPU Info\n", false);
        // Its modification time is set a minute ahead, so it is the newest file in the folder.
        snap.setLastModified(System.currentTimeMillis() + 60000);
        LogViewerActivity viewer = openViewer(main);

        ListFragment snapshots = (ListFragment) select(viewer, "Snapshots");
        List<String> sections = items(snapshots.getListAdapter());
        // The section list holds more entries than the file's two headings.
        assertTrue(sections.size() > 5);
        snapshots.getListView().performItemClick(null, sections.indexOf("Top"), 0);
        Fragment top = shown(viewer);
        assertTrue(top instanceof SnapshotSection);
        host.run(500);
        WebView page = (WebView) ((ViewGroup) top.getView().findViewById(R.id.snapshot_section)).getChildAt(0);
        // The section's text reaches the WebView HTML-escaped: <, > and & become &lt;, &gt; and
        // &amp;.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("load 50% &lt;high&gt; &amp; rising"));
    }

    @Test
    public void archivedDataListsFilesAndOpensACsvAsHtml() throws Exception {
        MainActivity main = launchMain();
        File csv = new File(ROOT, "Resource_x_0.csv");
        write(csv, "Date/Time,Event Type\n1/1/26 1:00:00 AM,Startup\n", false);

        shadowOf(main).clickMenuItem(R.id.action_archived_data);
        LogBrowser browser = host.open(main, LogBrowser.class);
        ListFragment files = (ListFragment) browser.getFragmentManager().findFragmentById(R.id.logbrowser_frag_container);
        List<String> names = items(files.getListAdapter());
        int at = -1;
        // Keeps the last row whose name contains the CSV's file name; at stays -1 if there is
        // none.
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).contains("Resource_x_0.csv")) {
                at = i;
            }
        }
        files.getListView().performItemClick(null, at, at);
        host.run(500);

        // Opening a CSV writes name.csv.html beside it, turning each data row into a table row. It
        // then starts an ACTION_VIEW intent on that HTML file.
        File html = new File(csv.getPath() + ".html");
        assertTrue(new String(Files.readAllBytes(html.toPath())).contains("<tr><td>1/1/26 1:00:00 AM</td><td>Startup</td></tr>"));
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().endsWith(".csv.html"));
    }

    @Test
    public void fileFollowerShowsTheLinesOnceAndFollowsNewOnes() throws Exception {
        File f = new File(ROOT, "follow.txt");
        write(f, "first\nsecond\n", false);
        FileFollowerActivity follower = Robolectric.buildActivity(FileFollowerActivity.class).setup().get();

        ((EditText) follower.findViewById(R.id.path_edit)).setText(ROOT + "/missing.txt");
        follower.findViewById(R.id.follow_button).performClick();
        // A path that cannot be read is rejected with this toast, and nothing is followed.
        assertEquals("The file cannot be read", ShadowToast.getTextOfLatestToast());

        ((EditText) follower.findViewById(R.id.path_edit)).setText(f.getPath());
        follower.findViewById(R.id.follow_button).performClick();
        host.run(500);
        ListFragment list = (ListFragment) follower.getFragmentManager().findFragmentById(R.id.filefollower_frag_container);
        assertEquals(List.of("first", "second"), items(list.getListAdapter()));
        write(f, "third\n", true);
        host.run(800);
        // The appended line is added after the first two, which are not repeated.
        assertEquals(List.of("first", "second", "third"), items(list.getListAdapter()));
    }
}
