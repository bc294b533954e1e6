/*
 * Host tests for the logging service. They cover starting from the main screen, boot and unmount
 * broadcasts, and the enable and disable actions under both action prefixes. startLogging sets a
 * one-second interval, turns notifications off, presses Start and waits until the main CSV holds a
 * Heartbeat row. The tests then check row shape, the title, the run-on-boot flag in shared
 * preferences and the static isRunning field.
 */
package com.symbol.rxlogger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.util.List;

public class LoggingTest extends HostTest {

    private MainActivity startLogging() {
        MainActivity main = launchMain();
        setConfig("Main", "Log interval (msec)", 1000);
        setConfig("Main", "Enable notifications", false);
        main.findViewById(R.id.start_button).performClick();
        // Waits up to 15 seconds. If no heartbeat comes, callers fail when they read mainLog,
        // which may still be null.
        runUntil(15000, () -> holds(mainLog(), ",Heartbeat,"));
        return main;
    }

    @Test
    public void startWritesHeaderStartupAndHeartbeatRows() throws Exception {
        MainActivity main = startLogging();

        List<String> rows = lines(mainLog());
        // The -1 limit keeps trailing empty fields, so empty last columns still count toward the
        // width.
        int columns = rows.get(0).split(",", -1).length;
        assertTrue(rows.get(0).startsWith("Date/Time,"));
        assertTrue(rows.get(1).contains(",Startup,DEVICE: "));
        for (String row : rows) {
            // Every row, including the header, must have the same column count, with the row
            // itself as the failure message.
            assertEquals(row, columns, row.split(",", -1).length);
        }
        assertTrue(rows.stream().filter(r -> r.contains(",Heartbeat,")).count() >= 1);
        List<String> header = List.of(rows.get(0).split(",", -1));
        String[] last = rows.get(rows.size() - 1).split(",", -1);
        // The columns are found by header name rather than position; a missing header gives index
        // -1 and makes the lookup throw.
        assertEquals("0", last[header.indexOf("WiFi Enabled")]);
        assertEquals("0", last[header.indexOf("Signal Quality")]);
        assertEquals("RxLogger: running", main.getTitle().toString());
    }

    @Test
    public void rowsGoOnWhenNoTaskIsInFront() throws Exception {
        startLogging();
        // An empty task list means no task is in front, which the rows must record as two adjacent
        // Not Found fields.
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of());
        // The row count is taken before waiting, so the later check proves new rows were added
        // with no task in front.
        int rows = lines(mainLog()).size();
        runUntil(8000, () -> holds(mainLog(), ",Not Found,Not Found,"));

        assertTrue(lines(mainLog()).size() > rows);
        assertTrue(holds(mainLog(), ",Not Found,Not Found,"));
    }

    @Test
    public void stopEndsTheRowsAndShowsStopped() throws Exception {
        MainActivity main = startLogging();

        main.findViewById(R.id.stop_button).performClick();
        host.run(500);
        int rows = lines(mainLog()).size();
        // At a one-second interval, 2.5 seconds would add at least two rows if logging had not
        // stopped.
        host.run(2500);

        assertEquals(rows, lines(mainLog()).size());
        assertFalse(RxLoggerService.isRunning);
        assertEquals("RxLogger: stopped", main.getTitle().toString());
    }

    @Test
    public void firstBindWritesTheDefaultConfig() throws Exception {
        // HostTest's wipe guarantees that no config exists before the first launch.
        assertFalse(new File(RxLoggerService.CONFIG_PATH).exists());
        launchMain();

        String xml = String.join("\n", lines(new File(RxLoggerService.CONFIG_PATH)));
        assertTrue(xml.contains("<Plugin name=\"Main\">"));
        // The default written at first bind has an interval of 60000 ms.
        assertTrue(xml.contains("name=\"Log interval (msec)\" type=\"int\" value=\"60000\""));
        assertTrue(xml.contains("<Plugin name=\"LogCatPlugin\">"));
    }

    @Test
    public void bootStartsLoggingWithARebootRowWhenTheFlagIsSet() throws Exception {
        // commit is synchronous, so the flag is stored before the boot broadcast is handled.
        host.app.getSharedPreferences("RxLoggerSharedPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("RxLoggerRunOnBoot", true).commit();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runUntil(10000, () -> holds(mainLog(), ",Reboot,"));

        // Row 1 is the first row after the header, which on boot must be the Reboot row.
        assertTrue(lines(mainLog()).get(1).contains(",Reboot,Reboot happened"));
    }

    @Test
    public void bootDoesNothingWhenTheFlagIsClear() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.run(1500);

        // No resource CSV at all shows that logging never started.
        assertEquals(null, mainLog());
    }

    @Test
    public void enableAndDisableUnderBothPrefixes() throws Exception {
        // Enable uses the motorolasolutions prefix and disable the symbol prefix, so one test
        // covers both.
        host.app.sendBroadcast(new Intent("com.motorolasolutions.rxlogger.intent.action.ENABLE"));
        runUntil(10000, () -> mainLog() != null);
        assertNotNull(mainLog());
        assertTrue(RxLoggerService.isRunning);
        assertTrue(host.app.getSharedPreferences("RxLoggerSharedPrefs", Context.MODE_PRIVATE).getBoolean("RxLoggerRunOnBoot", false));

        host.app.sendBroadcast(new Intent("com.symbol.rxlogger.intent.action.DISABLE"));
        runUntil(5000, () -> !RxLoggerService.isRunning);
        assertFalse(RxLoggerService.isRunning);
        // The default here is true, so reading false proves that disable wrote the flag off.
        assertFalse(host.app.getSharedPreferences("RxLoggerSharedPrefs", Context.MODE_PRIVATE).getBoolean("RxLoggerRunOnBoot", true));
    }

    @Test
    public void unmountRestartsLoggingWhenTheFlagIsSet() {
        host.app.getSharedPreferences("RxLoggerSharedPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("RxLoggerRunOnBoot", true).commit();
        // Robolectric drops the manifest filter's data scheme, so the broadcast goes without its file: Uri.
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
        runUntil(10000, () -> RxLoggerService.isRunning);

        assertTrue(RxLoggerService.isRunning);
    }
}
