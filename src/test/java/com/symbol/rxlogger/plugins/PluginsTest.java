/*
 * Host tests for the logging plugins. Each test enables one plugin in config.xml with System
 * Resources off, presses Start and polls files until the plugin's output appears. The outputs
 * checked are the logcat buffer, the kernel log, ANR and tombstone copies, a tcpdump capture and
 * snapshots. The ANR and tombstone tests share copiesNewFilesAfterARestart, which checks copying
 * before and after a stop and restart. It also clears the watched system folder before and after,
 * since that folder lies outside the storage HostTest wipes.
 */
package com.symbol.rxlogger.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symbol.rxlogger.main.HostTest;
import com.symbol.rxlogger.main.MainActivity;
import com.symbol.rxlogger.main.R;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

public class PluginsTest extends HostTest {
    private MainActivity main;

    /** Enables one plugin in config.xml (the others as their defaults leave them) and starts logging. */
    private void start(String plugin) {
        main = launchMain();
        setConfig("Main", "System Resources", false);
        setConfig(plugin, "Enable Plugin", true);
        main.findViewById(R.id.start_button).performClick();
    }

    private void stop() {
        main.findViewById(R.id.stop_button).performClick();
        host.run(500);
    }

    private static void write(File f, String text) throws Exception {
        // Parent folders are created, so files can be written into a watched folder that doesn't
        // exist yet.
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }

    private static void delete(File dir) {
        File[] all = dir.listFiles();
        if (all != null) {
            // Only the direct children are deleted, then the folder itself; the deletion does not
            // recurse.
            Arrays.stream(all).forEach(File::delete);
        }
        dir.delete();
    }

    @Test
    public void logcatFillsTheBufferFiles() throws Exception {
        start("LogCatPlugin");
        // Waits for both the buffer text and the start row, because they are written separately.
        runUntil(10000, () -> holds(new File(ROOT, "Main0.txt"), "RxLoggerService") && holds(mainLog(), "Logcat plugin starting"));

        assertTrue(read(new File(ROOT, "Main0.txt")).contains("RxLoggerService"));
        assertTrue(read(mainLog()).contains(",LogCatPlugin,Logcat plugin starting"));
    }

    @Test
    public void kernelLogWritesTheKernelLog() throws Exception {
        start("KernelLogPlugin");
        runUntil(10000, () -> holds(new File(ROOT, "KLog0.txt"), "]"));

        String klog = read(new File(ROOT, "KLog0.txt"));
        // The (?s) flag lets . cross lines, so any line with a bracketed timestamp, such as [
        // 12.345678], matches.
        assertTrue(klog, klog.matches("(?s).*\\[\\s*\\d+\\.\\d+\\].*"));
    }

    /** Waits until the plugin has made the folder it watches, then a moment for it to start watching. */
    private void awaitWatching(File watched) {
        runUntil(10000, watched::exists);
        // The folder existing doesn't show that watching has begun, hence the extra half second.
        host.run(500);
    }

    private void copiesNewFilesAfterARestart(String plugin, File watched, File copies, String event) throws Exception {
        try {
            // The watched folder is removed first, so the plugin creating it again signals that
            // the plugin is running.
            delete(watched);
            start(plugin);
            awaitWatching(watched);
            write(new File(watched, "one.txt"), "first trace");
            // The test checks length above zero rather than existence, since the copy can exist
            // before its content is written.
            runUntil(10000, () -> new File(copies, "one.txt").length() > 0);
            assertEquals("first trace", read(new File(copies, "one.txt")));

            stop();
            // The folder is deleted again, so awaitWatching waits for the restarted plugin rather
            // than passing at once.
            delete(watched);
            main.findViewById(R.id.start_button).performClick();
            awaitWatching(watched);
            write(new File(watched, "two.txt"), "second trace");
            // The row holds the event text followed by the copy's full path, for example
            // "ANRPlugin,ANR detected: " plus ROOT/anr/two.txt.
            runUntil(10000, () -> holds(mainLog(), event + copies + "/two.txt"));
            assertEquals("second trace", read(new File(copies, "two.txt")));
            assertTrue(holds(mainLog(), event + copies + "/two.txt"));
        } finally {
            delete(watched);
        }
    }

    @Test
    public void anrCopiesNewTracesAndPublishesThem() throws Exception {
        copiesNewFilesAfterARestart("ANRPlugin", new File("/data/anr"), new File(ROOT, "anr"), "ANRPlugin,ANR detected: ");
    }

    @Test
    public void tombstoneCopiesNewTombstonesAndPublishesThem() throws Exception {
        copiesNewFilesAfterARestart("TombstonePlugin", new File("/data/tombstones"), new File(ROOT, "tombstones"), "TombstonePlugin,Tombstones detected: ");
    }

    @Test
    public void tcpdumpWritesACaptureThatReadsBack() throws Exception {
        File capture = new File(ROOT, "capture.pcap0");
        start("TCPDumpPlugin");
        runUntil(10000, capture::exists);
        host.run(1000);
        stop();
        // Data may reach the capture file only after the stop, hence the wait for a non-zero
        // length.
        runUntil(5000, () -> capture.length() > 0);

        assertTrue(capture.length() > 0);
        // Needs a tcpdump binary on the test machine's PATH; exit code 0 means the capture parses.
        Process read = new ProcessBuilder("tcpdump", "-r", capture.getPath()).redirectErrorStream(true).start();
        assertEquals(0, read.waitFor());
    }

    @Test
    public void snapshotWritesTheSectionsAndPrunesOldFiles() throws Exception {
        File dir = new File(ROOT, "snapshots");
        dir.mkdirs();
        for (int i = 0; i < 4; i++) {
            File old = new File(dir, "snapshot_old" + i + ".txt");
            write(old, "old");
            // Four old files are dated a minute back, well past the 10 seconds the keep time
            // allows.
            old.setLastModified(System.currentTimeMillis() - 60000);
        }
        main = launchMain();
        setConfig("SnapshotPlugin", "Time to keep (s)", 10);
        setConfig("SnapshotPlugin", "Log Interval (ms)", 5000);
        start("SnapshotPlugin");
        runUntil(10000, () -> holds(mainLog(), "Created "));

        String[] names = dir.list();
        // Four old files plus the new snapshot make five, so at most three left means at least two
        // were pruned.
        assertTrue(Arrays.toString(names), names.length <= 3);

        // The snapshot name is two six-digit groups joined by an underscore.
        File snapshot = dir.listFiles((d, n) -> n.matches("snapshot_\\d{6}_\\d{6}\\.txt"))[0];
        String text = read(snapshot);
        assertTrue(text.contains("#@# Memory Info\r\n"));
        assertTrue(text.contains("MemTotal:"));
        // Sections start with a #@# header line and use CRLF line ends; the Properties section
        // names its command, getprop, before the output.
        assertTrue(text.contains("#@# Properties\r\ngetprop\r\n[ro.product.name]: [robolectric]"));
    }
}
