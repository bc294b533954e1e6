/*
 * Host tests for the push/pull client plugin against an in-process fake FTP server with one user
 * and a Pull folder holding config.xml. configure enables the plugin with host, credentials, push
 * and pull switches and local folders under ROOT. The tests check that pushed files arrive gzipped
 * under a per-device folder, that a pull happens once and leaves a serial-named flag file, and
 * that restarting with push off starts the plugin each time.
 */
package com.symbol.rxlogger.pushpullclientplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.symbol.rxlogger.main.HostTest;
import com.symbol.rxlogger.main.MainActivity;
import com.symbol.rxlogger.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

public class PushPullTest extends HostTest {
    private FakeFtpServer ftp;
    private UnixFakeFileSystem remote;
    private MainActivity main;

    @Before
    public void startFtpServer() {
        remote = new UnixFakeFileSystem();
        remote.add(new DirectoryEntry("/PushPullClient/Pull"));
        remote.add(new FileEntry("/PushPullClient/Pull/config.xml", "<Configuration>first</Configuration>"));
        ftp = new FakeFtpServer();
        ftp.setServerControlPort(21);
        // The user's home is the root, so the plugin's remote paths resolve from /.
        ftp.addUserAccount(new UserAccount("rxlogger", "secret", "/"));
        ftp.setFileSystem(remote);
        ftp.start();
    }

    @After
    public void stopFtpServer() {
        ftp.stop();
    }

    private void configure(boolean push, boolean pull) {
        main = launchMain();
        setConfig("Main", "System Resources", false);
        setConfig("PushPullClientPlugin", "Enable Plugin", true);
        setConfig("PushPullClientPlugin", "Hostname", "127.0.0.1");
        setConfig("PushPullClientPlugin", "Username", "rxlogger");
        setConfig("PushPullClientPlugin", "Password", "secret");
        setConfig("PushPullClientPlugin", "Enable push", push);
        setConfig("PushPullClientPlugin", "Local directory to push", ROOT + "/push/");
        setConfig("PushPullClientPlugin", "Enable pull", pull);
        // A one-second pull interval gives several chances to pull again within the test.
        setConfig("PushPullClientPlugin", "Pull interval (msec)", 1000);
        setConfig("PushPullClientPlugin", "Local pull directory", ROOT + "/pulled/");
    }

    private void click(int button, long ms) {
        main.findViewById(button).performClick();
        host.run(ms);
    }

    @Test
    public void pushGzipsAndUploadsTheFilesToPush() throws Exception {
        new File(ROOT, "push").mkdirs();
        Files.write(new File(ROOT, "push/a.txt").toPath(), "pushed lines".getBytes());
        configure(true, false);
        click(R.id.start_button, 500);

        // The device folder joins the model, the last six characters of the build ID and the
        // serial with underscores; substring throws if the ID is shorter than six.
        String device = Build.MODEL + "_" + Build.ID.substring(Build.ID.length() - 6) + "_" + Build.SERIAL;
        String path = "/PushPullClient/Push/" + device + "/RxLoggerPush/a.txt.gz";
        runUntil(10000, () -> remote.exists(path));
        FileEntry pushed = (FileEntry) remote.getEntry(path);
        assertNotNull(remote.listNames("/PushPullClient/Push/").toString(), pushed);
        // The pushed file is gzipped, so it is decompressed before comparing.
        byte[] text = new GZIPInputStream(pushed.createInputStream()).readAllBytes();
        assertEquals("pushed lines", new String(text));
    }

    @Test
    public void pullFetchesTheFileOnceAndLeavesItsFlagFile() throws Exception {
        new File(ROOT, "pulled").mkdirs();
        configure(false, true);
        click(R.id.start_button, 500);

        File pulled = new File(ROOT, "pulled/config.xml");
        // The flag file's name is the serial followed by _config.xml.
        runUntil(10000, () -> remote.exists("/PushPullClient/Pull/" + Build.SERIAL + "_config.xml"));
        assertEquals("<Configuration>first</Configuration>", new String(Files.readAllBytes(pulled.toPath())));
        assertTrue(remote.exists("/PushPullClient/Pull/" + Build.SERIAL + "_config.xml"));

        ((FileEntry) remote.getEntry("/PushPullClient/Pull/config.xml")).setContents("<Configuration>second</Configuration>");
        // At a one-second interval, 2.5 seconds allows about two more pulls; the local copy
        // staying "first" shows that the flag file stops further pulls.
        host.run(2500);
        assertEquals("<Configuration>first</Configuration>", new String(Files.readAllBytes(pulled.toPath())));
    }

    @Test
    public void restartsWorkWhenPushIsOff() throws Exception {
        configure(false, false);
        click(R.id.start_button, 1500);
        click(R.id.stop_button, 500);
        // Three seconds after the second Start for the plugin to log its second start.
        click(R.id.start_button, 3000);

        String rows = String.join("\n", lines(mainLog()));
        // Two occurrences split into three parts, so a count of 2 means the plugin started on both
        // Start presses.
        assertEquals(2, rows.split("PushPull starting", -1).length - 1);
    }
}
