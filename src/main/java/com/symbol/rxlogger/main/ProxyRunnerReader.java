/*
 * Adapts a privileged runner's process output to a Reader. Each read asks the runner for up to
 * count bytes from the process with the stored PID and hands them back as chars. close does
 * nothing and ready always reports true, so this reader never releases the process.
 */
package com.symbol.rxlogger.main;

import android.util.Log;

import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;

import java.io.IOException;
import java.io.Reader;

public class ProxyRunnerReader extends Reader {
    public static final String TAG = "ProxyRunnerReader";

    private IPrivilegedCommandRunner mProxyRunner = null;
    private int mPID = 0;
    /**
     * Passed unchanged to readOutput on every call; the two-argument constructor keeps 500.
     */
    private int mTimeout = 500;

    public ProxyRunnerReader(IPrivilegedCommandRunner runner, int pid) {
        Log.d(TAG, "ProxyRunnerReader ctor, PID: " + pid);
        mProxyRunner = runner;
        mPID = pid;
    }

    public ProxyRunnerReader(IPrivilegedCommandRunner runner, int pid, int timeout) {
        mProxyRunner = runner;
        mPID = pid;
        mTimeout = timeout;
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public int read(char[] buffer, int offset, int count) throws IOException {
        int retVal = 0;
        byte[] retBuff = new byte[count];

        if (mProxyRunner == null)
            throw new IOException("ProxyRunner is null");

        try {
            retVal = mProxyRunner.readOutput(mPID, retBuff, mTimeout);
            // A result of zero or less is returned as -1, so an empty read looks like end of input
            // to the caller.
            if (retVal > 0) {
                // The bytes are decoded with the platform default charset.
                String charBuff = new String(retBuff, 0, retVal);
                System.arraycopy(charBuff.toCharArray(), 0, buffer, offset,
                        charBuff.length());
                // report the number of chars copied, not the number of bytes read
                retVal = charBuff.length();
            } else {
                retVal = -1;
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }

        return retVal;
    }

    @Override
    public boolean ready() throws IOException {
        return true;
    }
}
