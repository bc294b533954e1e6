/*
 * Tests LogFileHandler rotation with a 1 KB limit. One test writes 100 lines into a set of three
 * files and checks the file count, the header on each file and the size bound. The other writes 30
 * lines into a single file, which must be emptied rather than rotated.
 */
package com.symbol.rxlogger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.List;

public class LogFileHandlerTest extends HostTest {

    @Test
    public void rotatesAtTheLimitAndKeepsTheFileCount() throws Exception {
        LogFileHandler log = new LogFileHandler(ROOT + "/Main", "Head", ".txt", 3, 1);
        for (int i = 0; i < 100; i++) {
            // Each line is "line NNN " plus 40 x's, 49 characters before its line end, so 100
            // lines are about 5 KB, which is several rotations at 1 KB.
            log.publish(String.format("line %03d %s", i, "x".repeat(40)));
        }
        log.close();

        File newest = new File(ROOT, "Main0.txt");
        assertTrue(new File(ROOT, "Main2.txt").exists());
        assertFalse(new File(ROOT, "Main3.txt").exists());
        for (int i = 0; i < 3; i++) {
            List<String> lines = lines(new File(ROOT, "Main" + i + ".txt"));
            assertEquals("Head", lines.get(0));
            // The 60-byte slack allows a file to end just past the limit by about one line.
            assertTrue(new File(ROOT, "Main" + i + ".txt").length() <= 1024 + 60);
        }
        List<String> last = lines(newest);
        assertTrue(last.get(last.size() - 1).startsWith("line 099"));
    }

    @Test
    public void aSingleFileIsEmptiedBeforeItWouldPassTheLimit() throws Exception {
        LogFileHandler log = new LogFileHandler(ROOT + "/One", null, ".txt", 1, 1);
        for (int i = 0; i < 30; i++) {
            log.publish(String.format("line %03d %s", i, "x".repeat(40)));
        }
        log.close();

        File only = new File(ROOT, "One0.txt");
        // With one file there is no slack: it must be emptied before a line would pass 1024 bytes.
        assertTrue(only.length() <= 1024);
        assertFalse(new File(ROOT, "One1.txt").exists());
        List<String> lines = lines(only);
        assertTrue(lines.get(lines.size() - 1).startsWith("line 029"));
    }
}
