/*
 * Stand-in for the device's ramoops daemon, which hands the app the kernel's saved crash dumps on
 * <app data dir>/RamOopsSocket. It serves the dump files found in a folder: this machine's pstore
 * by default, or the folder set in "folder". Each dump is sent whole; the next one follows once
 * the app has answered with one byte. A dump is served once.
 */
package com.symbol.rxlogger.host;

import android.net.LocalSocketAddress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RamOopsDaemon extends Daemon {
    public volatile File folder = new File("/sys/fs/pstore");
    private final Set<String> mServed = ConcurrentHashMap.newKeySet();

    public RamOopsDaemon(String socketPath) {
        super(socketPath, LocalSocketAddress.Namespace.FILESYSTEM);
    }

    private File nextDump() {
        File[] dumps = folder.listFiles(File::isFile);
        if (dumps == null) {
            return null;
        }
        Arrays.sort(dumps);
        return Arrays.stream(dumps).filter(f -> !mServed.contains(f.getPath())).findFirst().orElse(null);
    }

    @Override
    void serve(InputStream in, OutputStream out) throws IOException {
        while (running) {
            File dump = nextDump();
            if (dump == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            out.write(Files.readAllBytes(dump.toPath()));
            out.flush();
            if (in.read() < 0) {
                return;
            }
            mServed.add(dump.getPath());
        }
    }
}
