package com.symbol.rxlogger.ramoops;

import static org.junit.Assert.assertEquals;

import com.symbol.rxlogger.main.HostTest;
import com.symbol.rxlogger.main.MainActivity;
import com.symbol.rxlogger.main.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class RamOopsTest extends HostTest {
    private final File dir = new File(ROOT, "ramoops");

    private List<String> saved() {
        List<String> texts = new ArrayList<>();
        File[] files = dir.listFiles();
        // listFiles gives null while the folder does not exist yet, which yields an empty list. An
        // unreadable file adds "" so it still counts toward the list size.
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                texts.add(new String(Files.readAllBytes(files[i].toPath())));
            } catch (Exception e) {
                texts.add("");
            }
        }
        return texts;
    }

    @Test
    public void dumpsAreSavedAndTheNewestKept() throws Exception {
        File pstore = new File(ROOT.getParentFile(), "pstore");
        pstore.mkdirs();
        Files.write(new File(pstore, "dmesg-ramoops-0").toPath(), "Kernel panic - not syncing: first".getBytes());
        // The daemon must point at this folder before launchMain, so the plugin finds the first
        // dump when it starts.
        host.ramOops.folder = pstore;
        MainActivity main = launchMain();
        setConfig("RamOopsPlugin", "Log file count", 1);
        main.findViewById(R.id.start_button).performClick();
        runUntil(15000, () -> saved().contains("Kernel panic - not syncing: first"));
        assertEquals(List.of("Kernel panic - not syncing: first"), saved());

        Thread.sleep(1000);
        Files.write(new File(pstore, "dmesg-ramoops-1").toPath(), "Kernel panic - not syncing: second".getBytes());
        // With one file allowed, the copy of the first dump must be replaced, so the list must
        // become exactly the second dump; runUntil polls for up to 20 s.
        runUntil(20000, () -> saved().equals(List.of("Kernel panic - not syncing: second")));
        assertEquals(List.of("Kernel panic - not syncing: second"), saved());
    }
}
