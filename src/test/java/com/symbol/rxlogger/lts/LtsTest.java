/*
 * Checks long-term storage archiving end to end. The main log limit is cut to 1 KB and the
 * interval to one second so the resource CSV rotates quickly. After the LTS plugin logs its start,
 * a new ANR trace is written. The test then polls the RxLoggerLTS folder until a gzipped CSV and
 * the gzipped trace can both be read back.
 */
package com.symbol.rxlogger.lts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symbol.rxlogger.main.HostTest;
import com.symbol.rxlogger.main.MainActivity;
import com.symbol.rxlogger.main.R;
import com.symbol.rxlogger.main.Utility;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public class LtsTest extends HostTest {

    private static List<Path> archived() {
        try (Stream<Path> all = Files.walk(new File(Utility.getStoragePath(), "RxLoggerLTS").toPath())) {
            return all.filter(p -> p.toString().endsWith(".gz")).collect(Collectors.toList());
        } catch (Exception e) {
            // Before the plugin has made the folder, the walk fails and an empty list is returned.
            return List.of();
        }
    }

    /** The content of the first archive whose path ends with the pattern, or "" while there is none whole. */
    private static String unzipped(String pattern) {
        // The pattern is a regex matched against the whole path after a slash. When nothing
        // matches, gz is null, the open throws and "" is returned. The same happens for an archive
        // still being written.
        Path gz = archived().stream().filter(p -> p.toString().matches(".*/" + pattern)).findFirst().orElse(null);
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(gz))) {
            return new String(in.readAllBytes());
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void rotatedMainLogAndNewAnrFilesAreGzipped() throws Exception {
        MainActivity main = launchMain();
        setConfig("Main", "System Resources", false);
        setConfig("Main", "Log interval (msec)", 1000);
        setConfig("Main", "Log max size (KB)", 1);
        setConfig("LongTermStorage", "Enable Plugin", true);
        new File(ROOT, "anr").mkdirs();
        main.findViewById(R.id.start_button).performClick();
        // The trace is written only after the start message, so the plugin sees it as a new file.
        runUntil(10000, () -> ShadowLog.getLogsForTag("LTSPlugin").stream().anyMatch(l -> l.msg.equals("Msg: Start")));
        Files.write(new File(ROOT, "anr/traces_1.txt").toPath(), "anr trace".getBytes());
        String csv = "Resource_\\d+\\.csv\\.gz", anr = "anr/traces_1\\.txt\\.gz";
        // Polls both archives until the CSV starts with its header and the trace archive has
        // content, for up to 15 seconds.
        runUntil(15000, () -> unzipped(csv).startsWith("Date/Time,") && !unzipped(anr).isEmpty());

        assertTrue(unzipped(csv).startsWith("Date/Time,"));
        assertEquals("anr trace", unzipped(anr));
    }
}
