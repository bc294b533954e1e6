/*
 * Sends single commands to a logging service over an Android local socket and turns each reply
 * into an MlogResult. Every method follows the same sequence inside a lock shared by all
 * instances. It opens a fresh socket to SOCKET_ADDRESS, writes a 0x55 start byte, a one-byte
 * length and the command name, then any arguments. It reads any reply data specific to the
 * command, and last a 9-byte status block that may announce a further description. An IOException
 * anywhere in that sequence replaces the status with "Failure" and a fixed description instead of
 * propagating, while ExtractFWL runs a complete MonitorFWL exchange of its own before sending its
 * command.
 */
package com.symbol.rxlogger.qxdm;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;

/**
 * Instances keep no connection between calls; they hold only the socket name and a set of
 * parameter-name strings, so every method is a self-contained request and reply.
 */
public class MlogInterface {
    /**
     * Read on every call when the LocalSocketAddress is built; the single-argument constructor
     * puts the name in the abstract namespace. The field is not final, so changing it sends all
     * later requests from this instance to the new name.
     */
    protected String SOCKET_ADDRESS = "mlog-socket";
    /**
     * Static, so one monitor serializes requests from every instance in the process; each exchange
     * opens, uses and closes its socket while holding it, so the replies of two commands cannot
     * interleave on the client side.
     */
    private static final Object OBJ_LOCK = new Object();
    /**
     * Strings a caller can pass as the param argument of SetBoolParam, GetBoolParam or
     * GetStrParam; nothing in this class reads them itself, and as non-final instance fields they
     * can differ per instance.
     */
    public String PRM_PERSIST_MODE = "persist_mode";
    public String PRM_EXPORT_ROOT = "export_root";
    public String PRM_EXTRACT_LOGS_ON_BOOT_MODE = "extract_logs_on_boot_mode";
    public String PRM_EXTRACT_TOMBSTONES_MODE = "extract_tombstones_mode";
    /**
     * These names are sent exactly like the ones above; the code treats every parameter name the
     * same and leaves the choice of getter to the caller.
     */
    public String PRM_ACT_EXTRACT_ROOT = "actual_export_root";
    public String PRM_ACT_ANDROID_EXTRACT_PATH =  "actual_android_export_path";
    public String PRM_ACT_MODEM_EXTRACT_PATH =  "actual_modem_export_path";

    /**
     * Sends "TerminateMlogd" with no arguments; the reply carries no data of its own, only the
     * 9-byte status block, so the result holds just the status text and an optional description.
     */
    protected MlogResult TerminateMlogd() {
        MlogResult result = new MlogResult();
        // The lock spans the whole exchange, from connect to close, so a second thread calling any
        // method here waits until this reply has been read completely.
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start TerminateMlogd");
                String msg;
                String msgErr;

                String cmd = "TerminateMlogd";
                // A new socket for each call; nothing is cached, so the next request connects
                // again even after a failure here.
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));


                // One-byte scratch buffer reused for the start byte and for each length prefix.
                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                // The frame begins with the fixed byte 0x55, the same in every method of this
                // class.
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                // The name length travels in one byte: for "TerminateMlogd" the bytes sent are
                // 0x55, 14 and then the 14 name bytes. The cast keeps only the low 8 bits, which
                // every command name here fits within.
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());

                // Status block layout as read here: bytes 0 to 6 are the status text, byte 7 is
                // read but never used, and byte 8 is the length of a description that follows.
                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                // A zero length byte means no description follows, and the description in the
                // result is left unset.
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //Full error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    // Reads up to response[8] bytes but keeps one fewer, dropping the final byte;
                    // with response[8] = 12 the description is the first 11 bytes, and with 1 it
                    // is an empty string.
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }

                // Closing ends the exchange; the next call to any method opens a new connection.
                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End TerminateMlogd");
            } catch (IOException e) {
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * Between the command and the status block the service sends a fixed 5-byte version field,
     * which must be consumed first so that the status block is read from the right offset.
     */
    protected MlogResult GetSrvVersion() {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start GetVersion");
                String msg;
                String msgErr;

                // "GetVersion" is 10 characters, so the frame is 0x55, 10 and the 10 name bytes,
                // with no arguments.
                String cmd = "GetVersion";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());

                // The width is fixed at 5 bytes by this method; no length prefix is read for the
                // version.
                int versionLength = 5;
                byte[] rspVersion = new byte[versionLength];
                // A zero first byte stands for "no version"; new Java arrays are already
                // zero-filled, so this only makes that starting value explicit.
                rspVersion[0] = 0;
                sender.getInputStream().read(rspVersion, 0, versionLength);
                // A nonzero first byte turns all 5 bytes into the version string, trailing zero
                // bytes included; otherwise the result reads "Unknown".
                if (rspVersion[0] != 0) {
                    String version = new String(rspVersion);
                    result.setsResult(version);
                } else
                    result.setsResult("Unknown");
                //Read the responce - 9 bytes
                byte[] response = new byte[9];
                // This status read must follow the version read, because both come from the same
                // stream in order.
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }
                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End GetVersion");
            } catch (IOException e) {
                // Unlike the other methods, failure here also forces sResult to "Unknown",
                // replacing any version stored before the error.
                result.setsResult("Unknown");
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * Sends "ExtractLog", 10 characters, with no arguments and reads only the status block.
     */
    protected MlogResult ExtractLog() {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start ExtractLog");
                String msg;
                String msgErr;

                String cmd = "ExtractLog";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());

                // No data precedes the status block for this command, so the 9 bytes are read
                // right after the request.
                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }

                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End ExtractLog");
            } catch (IOException e) {
                // Any IOException, including a failed connect, ends in this fixed failure status.
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * After the command name the path is sent as a second length-prefixed field; the reply is only
     * the status block.
     */
    protected MlogResult ExtractLogToPath(String userPath) {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start ExtractLogToPath");
                String msg;
                String msgErr;

                // "ExtractLogToPath" is 16 characters, so its length byte is 16.
                String cmd = "ExtractLogToPath";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());
                //length of the parameter string
                buf[0] = (byte) userPath.length();
                // The path length also travels in one byte, keeping only the low 8 bits. A null
                // userPath throws NullPointerException out of the method, since only IOException
                // is caught.
                sender.getOutputStream().write(buf, 0, 1);
                //parameter itself
                sender.getOutputStream().write(userPath.getBytes(), 0, userPath.length());

                // The status block follows directly, because this command returns no data of its
                // own.
                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }
                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End ExtractLogToPath");
            } catch (IOException e) {
                // Any IOException during the path exchange, including a failed connect, ends here
                // with the fixed failure status.
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * Sends "ExtractTomb", 11 characters, with no arguments; the result holds only the status text
     * and an optional description.
     */
    protected MlogResult ExtractTomb() {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start ExtractTomb");
                String msg;
                String msgErr;

                String cmd = "ExtractTomb";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());

                // The status block is the whole reply for this command.
                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }

                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End ExtractTomb");
            } catch (IOException e) {
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * Sends "ExtractAnr", 10 characters, with no arguments and reads only the status block.
     */
    protected MlogResult ExtractAnr() {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start ExtractAnr");
                String msg;
                String msgErr;

                String cmd = "ExtractAnr";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());

                // As with the other extract commands, the 9-byte status block is read straight
                // after the request.
                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }

                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End ExtractAnr");
            } catch (IOException e) {
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * Two socket exchanges happen in order: a MonitorFWL request with its flag off, then the
     * "ExtractFWL" request whose status fills the returned result.
     */
    protected MlogResult ExtractFWL() {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start ExtractFWL");
                String msg;
                String msgErr;

                // Re-enters OBJ_LOCK, which Java allows because the current thread already holds
                // it. The returned MlogResult is discarded, so ExtractFWL goes on even if this
                // exchange failed.
                MonitorFWL(false);
                String cmd = "ExtractFWL";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());

                // Only the second exchange's status reaches the caller; the write count gathered
                // by MonitorFWL above is not copied into this result.
                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }

                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End ExtractFWL");
            } catch (IOException e) {
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * After the name the request carries one flag byte; the reply is a length-prefixed write-count
     * string followed by the usual status block.
     */
    protected MlogResult MonitorFWL(boolean fPrintFWL) {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                String msg;
                String msgErr;

                // "MonitorFWL" is 10 characters, giving a request of 0x55, 10, the 10 name bytes
                // and the flag byte.
                String cmd = "MonitorFWL";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());
                //Print flag
                buf[0] = (fPrintFWL) ? (byte) 1 : (byte)0;
                // The flag goes out as the raw value 1 or 0, unlike SetBoolParam and SetQxdmState,
                // which send the characters '1' and '0'.
                sender.getOutputStream().write(buf, 0, 1);

                //Receive number of writes
                int nWritesLength = sender.getInputStream().read();
                byte[] nWritesRsp = new byte[nWritesLength];
                sender.getInputStream().read(nWritesRsp, 0, nWritesLength);
                // The count arrives as text: a length of 3 followed by "128" stores the string
                // "128", passed to setnWrites without parsing.
                String nWritesResp = new String(nWritesRsp, 0, nWritesLength);
                result.setnWrites(nWritesResp);

                // The status block follows the count, so the count must be read in full first.
                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }

                sender.getOutputStream().close();
                sender.close();
            } catch (IOException e) {
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * Sends "ExtractRecovery", 15 characters, with no arguments and reads only the status block.
     */
    protected MlogResult ExtractRecovery() {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start ExtractRecovery");
                String msg;
                String msgErr;

                String cmd = "ExtractRecovery";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());

                // No data comes before the status for this command.
                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }

                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End ExtractRecovery");
            } catch (IOException e) {
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * Sends "ExtractAbnormalReset", at 20 characters the longest command name here, with no
     * arguments.
     */
    protected MlogResult ExtractAbnormalReset() {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start ExtractAbnormalReset");
                String msg;
                String msgErr;

                String cmd = "ExtractAbnormalReset";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());

                // Only the status block comes back, read immediately after the request.
                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }

                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End ExtractAbnormalReset");
            } catch (IOException e) {
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * Sends "ResetSettings", 13 characters, with no arguments; the result carries only the status.
     */
    protected MlogResult ResetSettings() {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start ResetSettings");
                String msg;
                String msgErr;

                String cmd = "ResetSettings";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());

                // The status block is the entire reply.
                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }

                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End ResetSettings");
            } catch (IOException e) {
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * Sends "ResetBuffers", 12 characters, with no arguments; the result carries only the status.
     */
    protected MlogResult ResetBuffers() {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start ResetBuffers");
                String msg;
                String msgErr;

                String cmd = "ResetBuffers";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());

                // As with the other commands without arguments, the status block is read
                // immediately after the request.
                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }

                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End ResetBuffers");
            } catch (IOException e) {
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * Sends "SetParam" followed by three fields: the parameter name with a length prefix, a type
     * byte and a one-byte value; the reply is only the status block.
     */
    protected MlogResult SetBoolParam(String param, boolean val) {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start SetBoolParam");
                String msg;
                String msgErr;

                // The wire name differs from the method name; the type byte sent below is what
                // marks the value as boolean.
                String cmd = "SetParam";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());

                //Length of the parameter string
                buf[0] = (byte) param.length();
                // With PRM_PERSIST_MODE the bytes after the command are 12, the 12 characters of
                // "persist_mode", 0x01 and then the value byte.
                sender.getOutputStream().write(buf, 0, 1);
                //parameter itself
                sender.getOutputStream().write(param.getBytes(), 0, param.length());
                //type of paramater 1 - Boolean
                buf[0] = 0x01;
                sender.getOutputStream().write(buf, 0, 1);
                //parameter value
                buf[0] = (byte) (val ? '1' : '0');
                // The value is the ASCII character '1' (0x31) or '0' (0x30), not the raw numbers 1
                // or 0.
                sender.getOutputStream().write(buf, 0, 1);

                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }

                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End SetBoolParam");
            } catch (IOException e) {
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * Sends "GetParam" with the parameter name only, with no type byte; the reply is one value
     * byte and then the status block.
     */
    protected MlogResult GetBoolParam(String param) {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start GetBoolParam");
                String msg;
                String msgErr;

                // Uses the same wire command as GetStrParam; the two differ only in how they parse
                // the reply, so the caller has to pick the method that matches the parameter.
                String cmd = "GetParam";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());

                //Length of the parameter string
                buf[0] = (byte) param.length();
                sender.getOutputStream().write(buf, 0, 1);
                //parameter itself
                sender.getOutputStream().write(param.getBytes(), 0, param.length());

                // Reuses buf for the one-byte reply; only the ASCII character '1' gives true,
                // while any other byte, including a raw 1 or '0', gives false.
                sender.getInputStream().read(buf, 0, 1);
                //Responce value 0 or 1
                if (buf[0] == '1')
                    result.setbResult(true);
                else
                    result.setbResult(false);

                // Read after the value byte, in the order the service sends them.
                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }

                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End GetBoolParam");
            } catch (IOException e) {
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * Sends "GetParam" with the parameter name and reads a reply of one length byte, that many
     * value bytes and the status block.
     */
    protected MlogResult GetStrParam(String param) {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start GetStrParam");
                String msg;
                String msgErr;

                String cmd = "GetParam";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());

                //Length of the parameter string
                buf[0] = (byte) param.length();
                sender.getOutputStream().write(buf, 0, 1);
                //parameter itself
                sender.getOutputStream().write(param.getBytes(), 0, param.length());

                //Length of the Responce string
                sender.getInputStream().read(buf, 0, 1);
                // buf[0] now holds the value length read just before; a 256-byte buffer holds any
                // length that a signed byte can express.
                byte[] rspVersion = new byte[256];
                //Responce value
                sender.getInputStream().read(rspVersion, 0, buf[0]);
                // When the length is 0 nothing is read and the first byte stays zero, so the
                // result is "Unknown"; a value that starts with a zero byte also gives "Unknown".
                if (rspVersion[0] != 0) {
                    // Built from exactly buf[0] bytes: a length of 5 with the bytes "/data" stores
                    // "/data", unlike the fixed 5-byte width in GetSrvVersion.
                    String version = new String(rspVersion, 0, buf[0]);
                    result.setsResult(version);
                } else
                    result.setsResult("Unknown");

                // The status block must come after the value bytes, or its 9 bytes would be taken
                // from the value.
                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }

                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End GetStrParam");
            } catch (IOException e) {
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * Sends "SetQxdmState", 12 characters, followed by a single value byte with no length prefix;
     * the reply is only the status block.
     */
    protected MlogResult SetQxdmState(boolean val) {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start SetQxdmState");
                String msg;
                String msgErr;

                String cmd = "SetQxdmState";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());
                //Set 1 or 0
                buf[0] = (byte)(val ? '1' : '0');
                // The value byte is the ASCII character '1' or '0', the same encoding SetBoolParam
                // uses.
                sender.getOutputStream().write(buf, 0, 1);

                // No data comes back before the status for this setter.
                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }

                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End SetQxdmState");
            } catch (IOException e) {
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * Sends "GetQxdmState" with no arguments; the reply is one value byte, parsed the way
     * GetBoolParam parses its value, followed by the status block.
     */
    protected MlogResult GetQxdmState() {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start GetQxdmState");
                String msg;
                String msgErr;

                String cmd = "GetQxdmState";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());

                // Only the ASCII character '1' sets bResult to true; any other byte sets it to
                // false.
                sender.getInputStream().read(buf, 0, 1);
                //Responce value 0 or 1
                if (buf[0] == '1')
                    result.setbResult(true);
                else
                    result.setbResult(false);

                // The status block follows the value byte.
                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }

                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End GetQxdmState");
            } catch (IOException e) {
                // On failure bResult may already hold a value from the byte read before the error,
                // while the status text is replaced.
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * Sends "SetQxdmFilter", 13 characters, then the filter name as a length-prefixed field; the
     * reply is only the status block.
     */
    protected MlogResult SetQxdmFilter(String filtername) {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start SetQxdmFilter");
                String msg;
                String msgErr;

                String cmd = "SetQxdmFilter";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());

                //Length of the parameter string
                buf[0] = (byte) filtername.length();
                // The filter name length goes out in one byte with only its low 8 bits kept; a
                // null filtername throws NullPointerException past the IOException handler.
                sender.getOutputStream().write(buf, 0, 1);
                //parameter itself
                sender.getOutputStream().write(filtername.getBytes(), 0, filtername.length());

                // No data precedes the status block for this command.
                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }

                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End SetQxdmFilter");
            } catch (IOException e) {
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }

    /**
     * Same request layout as ExtractLogToPath, with the command "RefreshFS" (9 characters)
     * followed by the path as a length-prefixed field.
     */
    protected MlogResult RefreshFS(String userPath) {
        MlogResult result = new MlogResult();
        synchronized (OBJ_LOCK) {
            try {
                Log.i("mLog", "Start RefreshFS");
                String msg;
                String msgErr;

                String cmd = "RefreshFS";
                LocalSocket sender = new LocalSocket();
                sender.connect(new LocalSocketAddress(SOCKET_ADDRESS));

                byte[] buf = new byte[1];

                //Send start marker
                buf[0] = 0x55;
                sender.getOutputStream().write(buf, 0, 1);
                //Send command name
                buf[0] = (byte) cmd.length();
                sender.getOutputStream().write(buf, 0, 1);
                sender.getOutputStream().write(cmd.getBytes(), 0, cmd.length());
                //length of the parameter string
                buf[0] = (byte) userPath.length();
                // As for the other string arguments, the length byte and the write both use
                // userPath.length(), the character count, which equals the byte count that
                // getBytes() produces for ASCII paths.
                sender.getOutputStream().write(buf, 0, 1);
                //parameter itself
                sender.getOutputStream().write(userPath.getBytes(), 0, userPath.length());

                // The reply holds only the status block.
                byte[] response = new byte[9];
                sender.getInputStream().read(response, 0, 9);
                //Extracting string for error message
                msg = new String(response, 0, 7);
                result.setErr(msg);
                if (response[8] != 0) {
                    byte[] rspErr = new byte[256];
                    //FUll error description if exists
                    sender.getInputStream().read(rspErr, 0, response[8]);
                    msgErr = new String(rspErr, 0, response[8] - 1);
                    result.setErrDsc(msgErr);
                }
                sender.getOutputStream().close();
                sender.close();
                Log.i("mLog", "End RefreshFS");
            } catch (IOException e) {
                // A failed connect or any read or write error ends here with the same fixed
                // failure status the other methods use.
                result.setErr("Failure");
                result.setErrDsc("mlogd service in not responding");
            }
        }
        return result;
    }
}
