/*
 * Holds shared constants: seven integer codes, ANDROID_MONITOR_* 100 to 106, and three strings,
 * including the shared preferences file and run-on-boot key that StorageListener reads.
 */
package com.symbol.rxlogger.main;

public class RxLoggerPrivateInterface {
    public static final int ANDROID_MONITOR_INIT = 100;
    public static final int ANDROID_MONITOR_START = 101;
    public static final int ANDROID_MONITOR_STOP = 102;
    public static final int ANDROID_MONITOR_DEINIT = 103;
    public static final int ANDROID_MONITOR_GET_CONFIG = 104;
    public static final int ANDROID_MONITOR_SET_CONFIG = 105;
    public static final int ANDROID_MONITOR_REQUEST_STATUS = 106;
    public static final String MAIN_ACTIVITY_HANDLER = "MainActivityHandler";
    public static final String RXLOGGER_SHARED_PREFS = "RxLoggerSharedPrefs";
    public static final String RXLOGGER_RUN_ON_BOOT = "RxLoggerRunOnBoot";

}
