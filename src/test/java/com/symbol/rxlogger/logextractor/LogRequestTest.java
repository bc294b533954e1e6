/*
 * Host tests for the logs request broadcast. Each test registers a receiver for the response
 * action, sends a request with or without a LogsPath extra, and lets the host run for one second.
 * It then checks the first response's Result, description and path, and the files copied under the
 * requested folder.
 */
package com.symbol.rxlogger.logextractor;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.symbol.rxlogger.main.HostTest;
import com.symbol.rxlogger.main.Utility;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class LogRequestTest extends HostTest {

    /**
     * Responses are kept in arrival order, and the tests read only index 0, so a missing response
     * fails with an index error.
     */
    private final List<Intent> responses = new ArrayList<>();

    private void request(String path) {
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                responses.add(intent);
            }
        }, new IntentFilter("elemez.intent.action.LOGS_RESPONSE"));
        Intent request = new Intent("elemez.intent.action.LOGS_REQUEST");
        if (path != null) {
            request.putExtra("LogsPath", path);
        }
        host.app.sendBroadcast(request);
        // The request has one second of host time to be handled and answered before the test reads
        // responses.
        host.run(1000);
    }

    @Test
    public void logsAreCopiedToTheRequestedPath() throws Exception {
        new File(ROOT, "anr").mkdirs();
        Files.write(new File(ROOT, "anr/trace.txt").toPath(), "trace".getBytes());
        // The target lies under the storage path, so HostTest's cleanup removes it after the test.
        File out = new File(Utility.getStoragePath(), "extracted");
        request(out.getPath());

        // The copy keeps the RxLogger tree under the target, so ROOT/anr/trace.txt lands at
        // extracted/RxLogger/anr/trace.txt.
        assertEquals("trace", new String(Files.readAllBytes(new File(out, "RxLogger/anr/trace.txt").toPath())));
        assertEquals("Success", responses.get(0).getStringExtra("Result"));
        assertEquals(out.getPath(), responses.get(0).getStringExtra("LogsPath"));
    }

    @Test
    public void aCopyThatFailsIsReportedAsAFailure() throws Exception {
        new File(ROOT, "anr").mkdirs();
        Files.write(new File(ROOT, "anr/trace.txt").toPath(), "trace".getBytes());
        File notAFolder = new File(Utility.getStoragePath(), "extracted");
        // A plain file at the target path makes it impossible to create folders there, which
        // forces the copy to fail.
        Files.write(notAFolder.toPath(), "a file".getBytes());
        request(notAFolder.getPath());

        assertEquals("Failure", responses.get(0).getStringExtra("Result"));
    }

    @Test
    public void aRequestWithoutAPathFails() {
        // With a null path no LogsPath extra is put, which must be answered with the Invalid path
        // description.
        request(null);

        assertEquals("Failure", responses.get(0).getStringExtra("Result"));
        assertEquals("Invalid path", responses.get(0).getStringExtra("ResultDescription"));
    }
}
