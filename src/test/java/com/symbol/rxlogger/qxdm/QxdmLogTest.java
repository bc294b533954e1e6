package com.symbol.rxlogger.qxdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symbol.rxlogger.main.HostTest;
import com.symbol.rxlogger.main.MainActivity;
import com.symbol.rxlogger.main.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class QxdmLogTest extends HostTest {

    @Test
    public void startSwitchesModemLoggingOnAndStopCollectsTheFile() throws Exception {
        MainActivity main = launchMain();
        File logs = new File(ROOT, "modem");
        setConfig("QxdmLog", "Enable Plugin", true);
        setConfig("QxdmLog", "NW", true);
        setConfig("QxdmLog", "Use default path and name", false);
        setConfig("QxdmLog", "Log Path", logs.getPath());
        main.findViewById(R.id.start_button).performClick();
        // host.run delivers the startService calls queued by the click. It lets 1.5 s pass on the
        // main looper and in real time, in 50 ms steps, so plugin threads can reach the daemon
        // before the assertions.
        host.run(1500);
        assertTrue(host.mlogd.isLogging());
        assertEquals("NW", host.mlogd.getFilter());

        // These three bytes become the content of the log file that stop must move, and they are
        // compared byte for byte at the end.
        host.mlogd.feed(new byte[] {1, 2, 3});
        main.findViewById(R.id.stop_button).performClick();
        host.run(1500);

        assertFalse(host.mlogd.isLogging());
        // Only files named diag_log_*.qmdl in the configured Log Path count, and exactly one is
        // expected.
        File[] moved = logs.listFiles((d, n) -> n.startsWith("diag_log_") && n.endsWith(".qmdl"));
        assertEquals(1, moved.length);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(moved[0].toPath()));
    }

    @Test
    public void stopKeepsTheFileWhenTheLogPathIsTheDefault() throws Exception {
        MainActivity main = launchMain();
        setConfig("QxdmLog", "Enable Plugin", true);
        setConfig("QxdmLog", "Use default path and name", false);
        main.findViewById(R.id.start_button).performClick();
        host.run(1500);
        host.mlogd.feed(new byte[] {4, 5, 6});
        main.findViewById(R.id.stop_button).performClick();
        host.run(1500);

        // No Log Path is set here, so the file is expected to stay in
        // QxdmLogTask.DEFAULT_LOG_PATH, the folder the Host's MlogDaemon was built with.
        File[] kept = new File(QxdmLogTask.DEFAULT_LOG_PATH).listFiles((d, n) -> n.startsWith("diag_log_"));
        assertEquals(1, kept.length);
        assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(kept[0].toPath()));
    }

    @Test
    public void stopLeavesModemLoggingOffWhenItWasOff() throws Exception {
        MainActivity main = launchMain();
        setConfig("QxdmLog", "Enable Plugin", true);
        // The modem filter and state are set through MlogInterface before start. The test then
        // expects mlogd to be not logging both after start and after stop.
        new MlogInterface().SetQxdmFilter("CS");
        new MlogInterface().SetQxdmState(true);
        main.findViewById(R.id.start_button).performClick();
        host.run(1500);
        assertFalse(host.mlogd.isLogging());

        main.findViewById(R.id.stop_button).performClick();
        host.run(1500);

        assertFalse(host.mlogd.isLogging());
    }

    @Test
    public void repliesAreParsed() {
        MlogInterface mlog = new MlogInterface();
        // Turning logging on before any filter is set is answered with "Failure" and the
        // description "no filter set".
        MlogResult failed = mlog.SetQxdmState(true);
        assertEquals("Failure", failed.getErr());
        assertEquals("no filter set", failed.getErrDsc());

        assertEquals("Success", mlog.SetQxdmFilter("GNSS").getErr());
        assertEquals("Success", mlog.SetQxdmState(true).getErr());
        MlogResult state = mlog.GetQxdmState();
        // After filter GNSS and state on are accepted, the state query reports true, and a success
        // reply carries an empty description.
        assertTrue(state.getbResult());
        assertEquals("Success", state.getErr());
        assertEquals("", state.getErrDsc());

        MlogResult unknown = mlog.SetQxdmFilter("LTE");
        assertEquals("Failure", unknown.getErr());
        assertEquals("unknown filter LTE", unknown.getErrDsc());

        host.mlogd.stop();
        MlogResult down = mlog.GetQxdmState();
        assertEquals("Failure", down.getErr());
        assertEquals("mlogd service in not responding", down.getErrDsc());
    }
}
