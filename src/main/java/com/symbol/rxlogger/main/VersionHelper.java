/*
 * Reads the package's version name once, through the package manager, and keeps it in one lazily
 * created process-wide instance that hands it out unchanged.
 */
package com.symbol.rxlogger.main;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Gives the application's version name, as declared in its manifest.
 */
public class VersionHelper {
    private static VersionHelper mInstance = null;

    private final String mVersion;

    private VersionHelper(Context context) {
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // no version known
        }
        // A failed lookup and a null version name both end as an empty string, so getVersion never
        // returns null.
        mVersion = (version != null) ? version : "";
    }

    public static synchronized VersionHelper getInstance(Context context) {
        if (mInstance == null) {
            // Only the first caller's context is ever read; contexts passed on later calls are
            // ignored.
            mInstance = new VersionHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    public String getVersion() {
        return mVersion;
    }
}
