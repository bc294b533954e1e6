/*
 * The part the two stand-in daemons share: a Unix-domain server socket at the place that
 * HostLocalSocket maps the device's local socket address to, each client served on a thread.
 */
package com.symbol.rxlogger.host;

import android.net.LocalSocketAddress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

abstract class Daemon {
    volatile boolean running;
    private final Path mSocket;
    private final File mMarker;
    private ServerSocketChannel mServer;

    /** A filesystem address also gets a file at the address, as the device's socket file. */
    Daemon(String name, LocalSocketAddress.Namespace namespace) {
        mSocket = HostLocalSocket.socketFile(name, namespace);
        mMarker = namespace == LocalSocketAddress.Namespace.FILESYSTEM ? new File(name) : null;
    }

    /** Serves one connection; returns when the client is done with it. */
    abstract void serve(InputStream in, OutputStream out) throws IOException;

    public synchronized void start() throws IOException {
        Files.deleteIfExists(mSocket);
        mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        mServer.bind(UnixDomainSocketAddress.of(mSocket));
        if (mMarker != null) {
            mMarker.getParentFile().mkdirs();
            mMarker.createNewFile();
        }
        running = true;
        ServerSocketChannel server = mServer;
        thread(() -> {
            while (server.isOpen()) {
                try {
                    SocketChannel client = server.accept();
                    thread(() -> {
                        try (client) {
                            serve(Channels.newInputStream(client), Channels.newOutputStream(client));
                        } catch (IOException e) {
                            // the client went away
                        }
                    });
                } catch (IOException e) {
                    // the daemon was stopped
                }
            }
        });
    }

    private void thread(Runnable r) {
        Thread t = new Thread(r, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        running = false;
        try {
            if (mServer != null) {
                mServer.close();
            }
            Files.deleteIfExists(mSocket);
            if (mMarker != null) {
                mMarker.delete();
            }
        } catch (IOException e) {
            // already gone
        }
    }
}
