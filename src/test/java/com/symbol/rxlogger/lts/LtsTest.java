package com.symbol.rxlogger.lts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symbol.rxlogger.main.HostTest;
import com.symbol.rxlogger.main.MainActivity;
import com.symbol.rxlogger.main.R;
import com.symbol.rxlogger.main.Utility;

import org.junit.Test;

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
            return List.of();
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
        host.run(1500);
        Files.write(new File(ROOT, "anr/traces_1.txt").toPath(), "anr trace".getBytes());
        runUntil(15000, () -> archived().size() >= 2);

        List<Path> gz = archived();
        Path csv = gz.stream().filter(p -> p.getFileName().toString().matches("Resource_\\d+\\.csv\\.gz")).findFirst().orElseThrow();
        String rows = new String(new GZIPInputStream(Files.newInputStream(csv)).readAllBytes());
        assertTrue(rows.startsWith("Date/Time,"));
        Path anr = gz.stream().filter(p -> p.endsWith("anr/traces_1.txt.gz")).findFirst().orElseThrow();
        assertEquals("anr trace", new String(new GZIPInputStream(Files.newInputStream(anr)).readAllBytes()));
    }
}
