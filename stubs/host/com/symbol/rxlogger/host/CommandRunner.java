/*
 * Stand-in for the device platform's privileged command runner service
 * (com.symbol.osx.proxyframework.IPrivilegedCommandRunner). Each command runs here as
 * "/bin/sh -c command", with stubs/bin first on the PATH, and its standard output is buffered
 * from the start so that readOutput can hand it on in pieces.
 */
package com.symbol.rxlogger.host;

import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CommandRunner extends IPrivilegedCommandRunner.Stub {
    public static final String BIN = new File("stubs/bin").getAbsolutePath();

    private final Map<Integer, Command> mCommands = new ConcurrentHashMap<>();
    private final AtomicInteger mNextId = new AtomicInteger(1);

    /** One running command and the output it has written and nobody has read yet. */
    private static class Command {
        final Process process;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        boolean ended;

        Command(Process p) {
            process = p;
            Thread reader = new Thread(this::pump, "CommandRunner-" + p.pid());
            reader.setDaemon(true);
            reader.start();
        }

        private void pump() {
            byte[] buf = new byte[8192];
            try (InputStream in = process.getInputStream()) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    synchronized (this) {
                        pending.write(buf, 0, n);
                        notifyAll();
                    }
                }
            } catch (Exception e) {
                // the process was ended
            }
            synchronized (this) {
                ended = true;
                notifyAll();
            }
        }

        synchronized int read(byte[] buffer, int timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            long left;
            while (pending.size() == 0 && !ended && (left = end - System.currentTimeMillis()) > 0) {
                wait(left);
            }
            if (pending.size() == 0) {
                return ended ? -1 : 0;
            }
            byte[] all = pending.toByteArray();
            int n = Math.min(buffer.length, all.length);
            System.arraycopy(all, 0, buffer, 0, n);
            pending.reset();
            pending.write(all, n, all.length - n);
            return n;
        }
    }

    @Override
    public int execute(String command) {
        try {
            ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", command);
            pb.environment().put("PATH", BIN + File.pathSeparator + System.getenv("PATH"));
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            int id = mNextId.getAndIncrement();
            mCommands.put(id, new Command(pb.start()));
            return id;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int readOutput(int id, byte[] buffer, int timeoutMs) {
        Command c = mCommands.get(id);
        try {
            return c == null ? -1 : c.read(buffer, timeoutMs);
        } catch (InterruptedException e) {
            return 0;
        }
    }

    @Override
    public void wait(int id, int timeoutMs) {
        Command c = mCommands.get(id);
        try {
            if (c != null) {
                c.process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void exit(int id, int timeoutMs) {
        wait(id, timeoutMs);
        Command c = mCommands.remove(id);
        if (c != null) {
            c.process.descendants().forEach(ProcessHandle::destroy);
            c.process.destroy();
        }
    }
}
