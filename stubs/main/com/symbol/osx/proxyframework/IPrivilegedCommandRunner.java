/*
 * Stand-in for the device platform's AIDL interface of its privileged command runner, which is
 * not part of this project. Only the members that RxLogger calls are declared; everything runs in
 * one process here, so Stub.asInterface hands back the local implementation.
 */
package com.symbol.osx.proxyframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPrivilegedCommandRunner extends IInterface {
    /** Starts the command and returns its id, or -1 if it could not be started. */
    int execute(String command) throws RemoteException;

    /** Bytes read into buffer; 0 when none came within timeoutMs while it runs; -1 at its end. */
    int readOutput(int id, byte[] buffer, int timeoutMs) throws RemoteException;

    /** Waits up to timeoutMs for the command, then ends it and forgets its id. */
    void exit(int id, int timeoutMs) throws RemoteException;

    /** Waits up to timeoutMs for the command to end. */
    void wait(int id, int timeoutMs) throws RemoteException;

    abstract class Stub extends Binder implements IPrivilegedCommandRunner {
        private static final String DESCRIPTOR = "com.symbol.osx.proxyframework.IPrivilegedCommandRunner";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPrivilegedCommandRunner asInterface(IBinder obj) {
            return obj == null ? null : (IPrivilegedCommandRunner) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
