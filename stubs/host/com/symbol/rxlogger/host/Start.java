/*
 * The start: runs the app under Robolectric, its host here, as the launcher would open it, keeps
 * it running for a few seconds, saves a screenshot of the main screen under target/ and prints
 * its title and buttons. -Dstart.press=Start presses buttons by their labels first. With -Dstart.ftp=true an FTP server for the PushPull plugin runs beside
 * it on port 21 (user rxlogger, password rxlogger) and the files that reach it are listed at the
 * end. Run it with the commands in the README.
 */
package com.symbol.rxlogger.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.symbol.rxlogger.main.MainActivity;

import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.FileSystemEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        FakeFtpServer ftp = null;
        if (Boolean.getBoolean("start.ftp")) {
            ftp = new FakeFtpServer();
            ftp.setServerControlPort(21);
            ftp.addUserAccount(new UserAccount("rxlogger", "rxlogger", "/"));
            ftp.setFileSystem(new UnixFakeFileSystem());
            ftp.getFileSystem().add(new DirectoryEntry("/"));
            ftp.start();
        }
        Host host = new Host();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run(1000);
        // -Dstart.press=Start presses the buttons with those labels, one after another.
        for (String label : System.getProperty("start.press", "").split(",")) {
            if (!label.isEmpty()) {
                press(main.findViewById(android.R.id.content), label.trim());
                host.run(1000);
            }
        }
        host.run(Long.getLong("start.ms", 6000));

        View root = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Title: " + main.getTitle());
        printButtons(main.findViewById(android.R.id.content));
        System.out.println("Screenshot: target/main-screen.png");
        if (ftp != null) {
            printFiles(ftp.getFileSystem(), "/");
            ftp.stop();
        }
    }

    private static void printFiles(FileSystem fs, String dir) {
        for (Object o : fs.listFiles(dir)) {
            FileSystemEntry entry = (FileSystemEntry) o;
            if (entry.isDirectory()) {
                printFiles(fs, entry.getPath());
            } else {
                System.out.println("FTP: " + entry.getPath() + " (" + entry.getSize() + " bytes)");
            }
        }
    }

    private static void press(View v, String label) {
        if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
            System.out.println("Pressed: " + label);
            v.performClick();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                press(((ViewGroup) v).getChildAt(i), label);
            }
        }
    }

    private static void printButtons(View v) {
        if (v instanceof Button) {
            System.out.println("Button: " + ((Button) v).getText() + (v.isEnabled() ? "" : " (disabled)"));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printButtons(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
