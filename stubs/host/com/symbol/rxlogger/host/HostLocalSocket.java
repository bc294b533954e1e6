/*
 * Host part: Robolectric's LocalSocket connects nowhere. This one really connects, over a Java
 * Unix-domain socket, to the stand-in daemons. Java cannot bind an abstract name nor a path as long
 * as an app's data directory can make, so each address is mapped to a short socket file in the
 * temp folder (see socketFile); a daemon for a filesystem address also leaves a file at the
 * address itself, where the app looks for it.
 */
package com.symbol.rxlogger.host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

/**
 * Reads fill a 64 KiB buffer from a non-blocking channel and use the selector to wait up to the
 * set timeout, and writes loop until the channel has taken every byte.
 */
@Implements(LocalSocket.class)
public class HostLocalSocket {
    private SocketChannel mChannel;
    private Selector mSelector;
    private int mTimeout;
    private final ByteBuffer mPending = ByteBuffer.allocate(65536).flip();

    /** Where the daemon for this address listens on this machine. */
    public static Path socketFile(String name, LocalSocketAddress.Namespace namespace) {
        return Path.of(System.getProperty("java.io.tmpdir"), "rxl-" + Integer.toHexString((namespace + name).hashCode()) + ".sock");
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // A second connect opens a new channel, where Android throws IOException because the
        // socket is already connected.
        mChannel = SocketChannel.open(UnixDomainSocketAddress.of(socketFile(endpoint.getName(), endpoint.getNamespace())));
        mChannel.configureBlocking(false);
        mSelector = Selector.open();
        mChannel.register(mSelector, SelectionKey.OP_READ);
    }

    @Implementation
    protected void setSoTimeout(int ms) {
        mTimeout = ms;
    }

    @Implementation
    protected synchronized boolean isConnected() {
        return mChannel != null && mChannel.isConnected();
    }

    @Implementation
    protected void close() throws IOException {
        if (mChannel != null) {
            mChannel.close();
            mSelector.close();
        }
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (mChannel == null) {
            throw new IOException("not connected");
        }
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (mPending) {
                    while (len > 0 && !mPending.hasRemaining()) {
                        mPending.clear();
                        int n = mChannel.read(mPending);
                        mPending.flip();
                        if (n < 0) {
                            return -1;
                        }
                        if (n == 0 && mSelector.select(mTimeout) == 0 && mTimeout > 0) {
                            throw new SocketTimeoutException("no data within " + mTimeout + " ms");
                        }
                        mSelector.selectedKeys().clear();
                    }
                    int n = Math.min(len, mPending.remaining());
                    mPending.get(b, off, n);
                    return n;
                }
            }

            @Override
            public int available() throws IOException {
                synchronized (mPending) {
                    if (!mPending.hasRemaining()) {
                        mPending.clear();
                        mChannel.read(mPending);
                        mPending.flip();
                    }
                    return mPending.remaining();
                }
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (mChannel == null) {
            throw new IOException("not connected");
        }
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer out = ByteBuffer.wrap(b, off, len);
                while (out.hasRemaining()) {
                    mChannel.write(out);
                }
            }
        };
    }
}
