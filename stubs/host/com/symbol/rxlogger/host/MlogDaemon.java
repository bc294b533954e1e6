/*
 * Stand-in for the device's modem-log daemon (mlogd) on the abstract socket "mlog-socket", with the
 * request and reply formats of qxdm/MlogInterface. It keeps the QXDM logging state and filter and,
 * while logging is on, writes the diagnostic data it is given (feed) to a
 * diag_log_<date>_<time>.qmdl file in its folder. It answers the three QXDM requests; any other
 * request gets a Failure status.
 */
package com.symbol.rxlogger.host;

import android.net.LocalSocketAddress;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

public class MlogDaemon extends Daemon {
    private static final Set<String> FILTERS = Set.of("234G", "CS", "GNSS", "NW", "PS", "SIM", "SMS", "STK", "User Defined");

    private final File mFolder;
    private boolean mLogging;
    private String mFilter;
    private OutputStream mQmdl;

    public MlogDaemon(File folder) {
        super("mlog-socket", LocalSocketAddress.Namespace.ABSTRACT);
        mFolder = folder;
    }

    public synchronized boolean isLogging() {
        return mLogging;
    }

    public synchronized String getFilter() {
        return mFilter;
    }

    /** Diagnostic data from the modem, written out while logging is on. */
    public synchronized void feed(byte[] data) throws IOException {
        if (mLogging) {
            mQmdl.write(data);
            mQmdl.flush();
        }
    }

    /** Returns null, or why the request failed. */
    synchronized String setLogging(boolean on) throws IOException {
        if (on && mFilter == null) {
            return "no filter set";
        }
        if (on && !mLogging) {
            mFolder.mkdirs();
            String name = "diag_log_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".qmdl";
            mQmdl = new FileOutputStream(new File(mFolder, name));
        } else if (!on && mLogging) {
            mQmdl.close();
        }
        mLogging = on;
        return null;
    }

    private synchronized String setFilter(String filter) {
        if (!FILTERS.contains(filter)) {
            return "unknown filter " + filter;
        }
        mFilter = filter;
        return null;
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedByte()];
        in.readFully(b);
        return new String(b, StandardCharsets.US_ASCII);
    }

    /** Nine status bytes: the status text, a spare byte and the length of the description that follows. */
    private static void status(OutputStream out, String error) throws IOException {
        byte[] status = new byte[9];
        System.arraycopy((error == null ? "Success" : "Failure").getBytes(StandardCharsets.US_ASCII), 0, status, 0, 7);
        if (error != null) {
            status[8] = (byte) (error.length() + 1);
        }
        out.write(status);
        if (error != null) {
            out.write((error + "\0").getBytes(StandardCharsets.US_ASCII));
        }
        out.flush();
    }

    @Override
    void serve(InputStream raw, OutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(raw);
        if (in.readUnsignedByte() != 0x55) {
            return;
        }
        String request = readString(in);
        switch (request) {
            case "GetQxdmState":
                out.write(isLogging() ? '1' : '0');
                status(out, null);
                break;
            case "SetQxdmState":
                status(out, setLogging(in.readUnsignedByte() == '1'));
                break;
            case "SetQxdmFilter":
                status(out, setFilter(readString(in)));
                break;
            default:
                status(out, "unsupported request " + request);
        }
    }
}
