/*
 * Stand-in for the part of Android that runs this app's services, which Robolectric leaves out.
 * It creates each service that is started or bound, registers the bindings the way the system
 * would (RxLoggerService, each PICK_PLUGIN plugin from the manifest and the command runner),
 * delivers startService and stopService to the services, and lets time pass on the main looper.
 * The start (Start) and the tests share it.
 */
package com.symbol.rxlogger.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;
import com.symbol.rxlogger.main.RxLoggerService;
import com.symbol.rxlogger.plugininterface.RxLoggerPluginInterface;
import com.symbol.rxlogger.qxdm.QxdmLogTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Host {
    private static final long STEP_MS = 50;
    private static final File LOGCAT = new File("target/logcat.txt");
    private static final ComponentName HOME = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");

    public final Application app = RuntimeEnvironment.getApplication();
    /** The device's daemons, which the app reaches through local sockets. */
    public final RamOopsDaemon ramOops = new RamOopsDaemon(app.getApplicationInfo().dataDir + "/RamOopsSocket");
    public final MlogDaemon mlogd = new MlogDaemon(new File(QxdmLogTask.DEFAULT_LOG_PATH));
    private final ShadowApplication mShadowApp = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final Map<String, Intent> mBindIntents = new HashMap<>();
    private int mStartId = 0;

    public Host() {
        ShadowLog.stream = appLog(Boolean.getBoolean("host.log"));
        // The device's shared storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device always has its data partition.
        new File("/data").mkdirs();
        showTopTask(HOME);
        // Android calls onServiceDisconnected only when a bound service dies, not on unbind.
        mShadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        try {
            ramOops.start();
            mlogd.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) { showTopTask(a.getComponentName()); }
            public void onActivityPaused(Activity a) { showTopTask(HOME); }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        mShadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IPrivilegedCommandRunner.class.getName()),
                new ComponentName("com.symbol.osx.proxyframework", CommandRunner.class.getName()),
                new CommandRunner());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(new Intent(RxLoggerPluginInterface.RX_LOGGER_PICK_PLUGIN_ACTION),
                PackageManager.GET_RESOLVED_FILTER)) {
            Intent bind = new Intent(RxLoggerPluginInterface.RX_LOGGER_PICK_PLUGIN_ACTION).addCategory(info.filter.getCategory(0));
            mBindIntents.put(info.serviceInfo.name, bind);
            service(new ComponentName(app, info.serviceInfo.name));
        }
        ComponentName main = new ComponentName(app, RxLoggerService.class);
        mBindIntents.put(main.getClassName(), new Intent().setComponent(main));
        service(main);
    }

    /** The running service, created (and its binding registered) when needed. */
    private ServiceController<? extends Service> service(ComponentName cn) {
        ServiceController<? extends Service> c = mServices.get(cn.getClassName());
        if (c == null) {
            try {
                c = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            mServices.put(cn.getClassName(), c);
            showRunningServices();
            Intent bind = mBindIntents.get(cn.getClassName());
            if (bind != null && bind.getComponent() != null) {
                mShadowApp.setComponentNameAndServiceForBindService(cn, c.get().onBind(bind));
            } else if (bind != null) {
                mShadowApp.setComponentNameAndServiceForBindServiceForIntent(bind, cn, c.get().onBind(bind));
            }
        }
        return c;
    }

    /** Delivers the startService and stopService calls made so far, as the system would. */
    public void pump() {
        Intent intent;
        while ((intent = mShadowApp.getNextStartedService()) != null) {
            ComponentName cn = HostContextImpl.wasBound(intent) ? null : resolve(intent);
            if (cn != null) {
                service(cn).withIntent(intent).startCommand(0, ++mStartId);
            }
        }
        while ((intent = mShadowApp.getNextStoppedService()) != null) {
            ComponentName cn = resolve(intent);
            String name = cn == null ? "" : cn.getClassName();
            // A service that an activity is still bound to keeps running, as on a device.
            if (mServices.containsKey(name) && !(name.equals(RxLoggerService.class.getName()) && boundByActivity())) {
                mServices.remove(name).destroy();
                showRunningServices();
            }
        }
    }

    private void showRunningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : mServices.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** The task in front is the resumed activity's, or the home screen's when there is none. */
    private void showTopTask(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    private ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private boolean boundByActivity() {
        for (ServiceConnection c : mShadowApp.getBoundServiceConnections()) {
            Class<?> outer = c.getClass().getEnclosingClass();
            if (outer != null && Activity.class.isAssignableFrom(outer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The app's Android log goes to target/logcat.txt, which the logcat stand-in shows, and to
     * standard output as well when asked.
     */
    private static PrintStream appLog(boolean echo) {
        try {
            FileOutputStream file = new FileOutputStream(LOGCAT);
            return new PrintStream(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public synchronized void write(byte[] b, int off, int len) throws IOException {
                    file.write(b, off, len);
                    if (echo) {
                        System.out.write(b, off, len);
                    }
                }
            }, true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the activity that from started last, as the system would. */
    public <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new IllegalStateException(from + " did not start " + cls.getSimpleName() + ": " + intent);
        }
        T activity = Robolectric.buildActivity(cls, parcelled(intent)).setup().get();
        run(100);
        return activity;
    }

    /** Hands the finished child's result back to the activity that started it, as the system would. */
    public void close(Activity from, Activity child) {
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), parcelled(shadowOf(child).getResultIntent()));
        run(100);
    }

    /** The system hands an Intent on parcelled, so sender and receiver never share its extras. */
    private static Intent parcelled(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** Ends every service, as when the app's process is stopped. */
    public void shutdown() {
        pump();
        for (ServiceController<? extends Service> c : mServices.values()) {
            c.destroy();
        }
        mServices.clear();
        shadowOf(Looper.getMainLooper()).idle();
        ramOops.stop();
        mlogd.stop();
    }

    /** Lets ms milliseconds pass, on the main looper's clock and in real time for the threads. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += STEP_MS) {
            pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        pump();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
