package com.symbol.rxlogger.ramoops;

import static org.junit.Assert.assertEquals;

import com.symbol.rxlogger.main.HostTest;
import com.symbol.rxlogger.main.MainActivity;
import com.symbol.rxlogger.main.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class RamOopsTest extends HostTest {

    @Test
    public void dumpsAreSavedAndTheNewestKept() throws Exception {
        File pstore = new File(ROOT.getParentFile(), "pstore");
        pstore.mkdirs();
        Files.write(new File(pstore, "dmesg-ramoops-0").toPath(), "Kernel panic - not syncing: first".getBytes());
        host.ramOops.folder = pstore;
        MainActivity main = launchMain();
        setConfig("RamOopsPlugin", "Log file count", 1);
        main.findViewById(R.id.start_button).performClick();
        host.run(5000);

        File dir = new File(ROOT, "ramoops");
        String[] saved = dir.list();
        assertEquals(1, saved.length);
        assertEquals("Kernel panic - not syncing: first", new String(Files.readAllBytes(new File(dir, saved[0]).toPath())));

        Thread.sleep(1000);
        Files.write(new File(pstore, "dmesg-ramoops-1").toPath(), "Kernel panic - not syncing: second".getBytes());
        host.run(10000);
        saved = dir.list();
        assertEquals(Arrays.toString(saved), 1, saved.length);
        assertEquals("Kernel panic - not syncing: second", new String(Files.readAllBytes(new File(dir, saved[0]).toPath())));
    }
}
