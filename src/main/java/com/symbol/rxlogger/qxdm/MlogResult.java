/*
 * Mutable holder for one result: a success flag that starts false, plus result text, error code,
 * error description and a write count, all kept as strings that start empty rather than null.
 */
package com.symbol.rxlogger.qxdm;

public class MlogResult {
    private boolean b_result = false;
    private String s_result = "";
    private String s_err = "";
    private String s_err_dsc = "";
    /**
     * The write count is stored as text, so callers must parse it themselves to get a number.
     */
    private String s_n_writes = "";

    public void setbResult(boolean value) {
        b_result = value;
    }

    public boolean getbResult() {
        return b_result;
    }

    public void setsResult(String value) {
        s_result = value;
    }

    public String getsResult() {
        return s_result;
    }

    public void setErr(String value) {
        s_err = value;
    }

    public String getErr() {
        return s_err;
    }

    public void setErrDsc(String value) {
        s_err_dsc = value;
    }

    public String getErrDsc() {
        return s_err_dsc;
    }

    public void setnWrites(String value) {
        s_n_writes = value;
    }

    public String getnWrites() {
        return s_n_writes;
    }
}
