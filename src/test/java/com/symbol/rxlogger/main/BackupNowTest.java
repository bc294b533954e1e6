/*
 * Drives the Backup Now button. With a push directory set in config.xml, confirming the dialog
 * must leave exactly one timestamped zip there. The zip must hold the ANR trace but no config.xml,
 * and no BackupNowTemp folder may remain. A second test checks that the dialog message changes
 * when config.xml is absent.
 */
package com.symbol.rxlogger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

public class BackupNowTest extends HostTest {

    @Test
    public void backupZipsTheLogsWithoutTheConfigIntoThePushDirectory() throws Exception {
        MainActivity main = launchMain();
        File push = new File(Utility.getStoragePath(), "ToPush");
        push.mkdirs();
        setConfig("PushPullClientPlugin", "Local directory to push", push + "/");
        new File(ROOT, "anr").mkdirs();
        Files.write(new File(ROOT, "anr/trace.txt").toPath(), "trace".getBytes());

        main.findViewById(R.id.backup_now_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The config file written at launch exists, so the dialog must use the message for the
        // case with a config.
        assertEquals(main.getText(R.string.backupnow_dialog_message_with_config), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two seconds of host time for the backup to finish before the push folder is listed.
        host.run(2000);

        // The name is BackupNow_, two six-digit groups joined by an underscore, then .zip; no
        // other file may match.
        File[] zips = push.listFiles((d, n) -> n.matches("BackupNow_\\d{6}_\\d{6}\\.zip"));
        assertEquals(1, zips.length);
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            zip.stream().forEach(e -> names.add(e.getName()));
            assertEquals("trace", new String(zip.getInputStream(zip.getEntry("anr/trace.txt")).readAllBytes()));
        }
        // The entry names are the assertion message, so a failure shows what the zip held.
        assertFalse(names.toString(), names.stream().anyMatch(n -> n.contains("config.xml")));
        assertFalse(new File(Utility.getStoragePath(), "BackupNowTemp").exists());
    }

    @Test
    public void theDialogSaysWhenThereIsNoConfigFile() {
        MainActivity main = launchMain();
        // The config file is deleted before the click, because the dialog text is chosen when the
        // button is pressed.
        new File(RxLoggerService.CONFIG_PATH).delete();

        main.findViewById(R.id.backup_now_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getText(R.string.backupnow_dialog_message_without_config), shadowOf(dialog).getMessage());
    }
}
