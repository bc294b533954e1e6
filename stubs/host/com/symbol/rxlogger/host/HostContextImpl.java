/*
 * Host part: Android lets an app that targets an SDK before 21 (as this one does) bind a service
 * through an implicit intent, which the system resolves; Robolectric refuses every implicit one.
 * Robolectric also lists each bind among the started services, where Android starts nothing:
 * the binds are remembered here so that Host passes over them.
 */
package com.symbol.rxlogger.host;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {
    private static final Set<Intent> BINDS = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    @Override
    protected void validateServiceIntent(Intent intent) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(intent);
        }
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        BINDS.add(intent);
        return super.bindService(intent, conn, flags);
    }

    /** Whether Robolectric listed this intent as started only because it was bound. */
    static boolean wasBound(Intent intent) {
        return BINDS.remove(intent);
    }
}
