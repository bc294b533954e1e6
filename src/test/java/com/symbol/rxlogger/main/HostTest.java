/*
 * Base for the host tests. Before each test it wipes everything under the storage path and builds
 * a new Host; after each test it shuts the host down and wipes again, so files from one test never
 * reach the next. Subclasses advance time with host.run or runUntil, start the main screen with
 * launchMain, change config.xml through setConfig, and read logs with the file helpers, mainLog
 * most often.
 */
package com.symbol.rxlogger.main;

import android.os.Bundle;

import com.symbol.rxlogger.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Runs each test on a fresh host and leaves the device storage empty for the next. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected static final File ROOT = new File(Utility.getStoragePath(), "RxLogger");
    protected Host host;

    @Before
    public void startHost() {
        // Wiping before the test as well covers files left by a run that stopped before its
        // @After.
        clean();
        host = new Host();
    }

    @After
    public void stopHost() {
        host.shutdown();
        clean();
    }

    private static void clean() {
        try (Stream<java.nio.file.Path> all = Files.walk(Utility.getStoragePath().toPath())) {
            // Reverse path order puts children before their parents, so each folder is already
            // empty when it is deleted. The storage root itself is kept.
            all.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                    .filter(f -> !f.equals(Utility.getStoragePath())).forEach(File::delete);
        } catch (IOException e) {
            // nothing there yet
        }
    }

    /** Lets time pass until the condition holds, at most ms milliseconds. */
    protected void runUntil(long ms, java.util.function.BooleanSupplier done) {
        // Checks the condition before each 250 ms step, so it returns at once if the condition
        // already holds; for example, ms of 1000 allows at most four steps. It never fails on
        // timeout; the caller's asserts do.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 250) {
            host.run(250);
        }
    }

    protected MainActivity launchMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After setup, the host runs 300 ms so that work started by the activity, such as writing
        // the default config, can proceed.
        host.run(300);
        return main;
    }

    /** Changes one setting in config.xml, as the settings screen would save it. */
    protected static void setConfig(String group, String key, Object value) {
        XMLConfig xml = new XMLConfig(RxLoggerService.CONFIG_PATH);
        Bundle config = xml.parse();
        // The group must already exist in config.xml, otherwise bundle is null and the put throws.
        Bundle bundle = config.getBundle(group);
        if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else {
            // Any value that is neither Boolean nor Integer is cast to String, so, for example, a
            // Long would throw ClassCastException.
            bundle.putString(key, (String) value);
        }
        xml.export(config);
    }

    protected static List<String> lines(File f) throws IOException {
        return Files.readAllLines(f.toPath());
    }

    protected static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** Whether the file is there and holds the text. */
    protected static boolean holds(File f, String text) {
        try {
            // A null file, as mainLog returns before any log exists, and a read error both give
            // false.
            return f != null && read(f).contains(text);
        } catch (IOException e) {
            return false;
        }
    }

    protected static File mainLog() {
        // Matches only the file whose name ends in _0.csv; if several match, the first one listed
        // is returned.
        File[] logs = ROOT.listFiles((d, n) -> n.startsWith("Resource_") && n.endsWith("_0.csv"));
        return logs == null || logs.length == 0 ? null : logs[0];
    }
}
