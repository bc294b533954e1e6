package com.symbol.rxlogger.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.symbol.rxlogger.main.AboutActivity;
import com.symbol.rxlogger.main.R;
import com.symbol.rxlogger.main.RxLoggerPrivateInterface;
import com.symbol.rxlogger.main.RxLoggerService;
import com.symbol.rxlogger.main.SettingsMain;
import com.symbol.rxlogger.main.Utility;
import com.symbol.rxlogger.main.XMLConfig;
import com.symbol.rxlogger.ui.readers.FontSizeDialog;
import com.symbol.rxlogger.ui.readers.HighlightDialog;
import com.symbol.rxlogger.ui.readers.LogBrowser;
import com.symbol.rxlogger.ui.utils.UIConfig;

import java.io.File;

/**
 * This is the root activity of the UI application. It can be used to start the logging service as well as perform basic
 * log-viewing features.
 */
public class LogViewerActivity extends Activity implements PluginSelectedListener, HighlightDialog.HighlightStringListener, FontSizeDialog.FontSizeSelectionListener {

    private static final String TAG = "LogViewerActivity";
    private static final String TAG_CONFIG = "LogViewerActivity_Config";
    /**
     * Stays -1 until a non-dialog fragment attaches. Dialog callbacks and the archived-data menu
     * item look up the fragment by this id, and they do nothing for that fragment when no match
     * exists.
     */
    int mActiveFragmentid; // active fragment id.
    Bundle mMergedUIConfig;
    /**
     * Kept across re-creation under "mainconf".
     */
    Bundle mMainConfig; // main config to use in place of any configs not enabled in the UI.
    Messenger mRxLoggerService;
    ServiceConnection mRxLoggerConnection;
    /**
     * Holds the service state seen at first creation, before this activity starts the service. It
     * is kept across re-creation under "cs", and onDestroy restores the service to it.
     */
    boolean mCachedServiceState;
    CountDownTimer mInteractionTimer;
    /**
     * 1000 * 60 * 5 = 300000 ms.
     */
    public static final long UI_TIMEOUT_DEFAULT = (1000 * 60 * 5); // five minutes of idle
    long mUIInactivityTimeout = UI_TIMEOUT_DEFAULT;
    String mConfigPath;

    /** Extra key used to pass config path into logviewer activity.*/
    public static final String EXTRA_CONFIG_PATH_KEY = "CONFIG";

    /** Extra key used to pass UI Timeout into logviewer activity.*/
    public static final String EXTRA_UI_TIMEOUT_KEY = "UITO";

    public LogViewerActivity() {
        super();
        mActiveFragmentid = -1;
    }

    /**
     * The keys written here must match the ones read back in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != mMergedUIConfig) {
            outState.putBundle("uiconf", mMergedUIConfig);
        }
        outState.putBoolean("cs", mCachedServiceState);
        outState.putBundle("mainconf", mMainConfig);
        outState.putString(EXTRA_CONFIG_PATH_KEY, mConfigPath);
        outState.putLong(EXTRA_UI_TIMEOUT_KEY, mUIInactivityTimeout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean rxRunning = false;

        Log.d(TAG, "onCreate: savedstate:" + (null != savedInstanceState) + " intent:" + (null != getIntent()));
        // On re-creation the cached state is reused instead of querying again, because by then
        // this activity has already started the service and a fresh query would record it as
        // running.
        if (null != savedInstanceState) {
            mMergedUIConfig = savedInstanceState.getBundle("uiconf");
            mMainConfig = savedInstanceState.getBundle("mainconf");
            mCachedServiceState = savedInstanceState.getBoolean("cs", false);
            mConfigPath = savedInstanceState.getString(EXTRA_CONFIG_PATH_KEY, RxLoggerService.CONFIG_PATH);
            mUIInactivityTimeout = savedInstanceState.getLong(EXTRA_UI_TIMEOUT_KEY, UI_TIMEOUT_DEFAULT);
        } else {
            // The service is queried only on first creation, before startService below changes the
            // answer.
            rxRunning = pushServiceState();
        }

        // With a saved config the parse is skipped, and mMainConfig comes from the saved state.
        if (null == mMergedUIConfig) {
            // we don't have a persisted config. Parse from default one.
            Bundle extrasBundle = getIntent().getExtras();
            if (null != extrasBundle) {
                mConfigPath = extrasBundle.getString(EXTRA_CONFIG_PATH_KEY, RxLoggerService.CONFIG_PATH);
                // When the extra is absent, the value falls back to the current one: the default,
                // or the one restored from saved state.
                mUIInactivityTimeout = extrasBundle.getLong(EXTRA_UI_TIMEOUT_KEY, mUIInactivityTimeout);
            } else {
                Log.w(TAG, "Started without intent extras. Defaulting config path.");
                mConfigPath = RxLoggerService.CONFIG_PATH;
            }
            UIConfig uiConfig = new UIConfig(rxRunning ? mConfigPath : null); // default configuration and merge with extra config file, but only if
                                                                              // service is running. Otherwise,
                                                                              // we want to use a very clean template (opposed to stale/old settings).

            Log.d(TAG, "Parse (and perform merge) from: " + mConfigPath + " service running?" + rxRunning);
            mMergedUIConfig = uiConfig.parse();
            Log.d(TAG, "Cache a main config.");
            mMainConfig = uiConfig.getMainConfig();
            Log.d(TAG, "Flush for rxloggerservice use.");
            // This writes the merged config to UIConfig.getPath(), the file startService(true)
            // hands to the service as "cfn", so it must happen before the start.
            uiConfig.export(mMergedUIConfig);
        }
        Log.d(TAG, "Start the service with new config (running?:" + rxRunning + ")");
        // Binding is asynchronous; mRxLoggerService is set later in onServiceConnected.
        connectToService();
        // The service starts even if it wasn't running before; popServiceState in onDestroy stops
        // it again when the cached state was false.
        startService(true);

        Log.d(TAG, "Build UI ...");
        setContentView(R.layout.logviewer_activity);

        if (null != findViewById(R.id.logviewer_frag_container)) {
            // On re-creation the FragmentManager restores the existing fragments, so adding a new
            // list would stack a duplicate. Returning here also skips setTitle and the timer
            // start; the timer then begins on the first user interaction.
            if (null != savedInstanceState) {
                return;
            }

            showPluginListFrag();
        }
        setTitle(getText(R.string.app_name) + " (" + getText(R.string.viewing_title) + ")");

        // This creates and starts the idle timer.
        onUserInteraction(); // start the timers.
    }

    /** Replaces the fragment in the container frame with a PluginListFragment, which shows a master list of plugins to the user.*/
    void showPluginListFrag() {
        PluginListFragment firstFragment = new PluginListFragment();
        // The arguments are the launch intent's extras, which may be null.
        firstFragment.setArguments(getIntent().getExtras());
        // This uses replace without a back-stack entry, so rebuilding the list after Settings
        // returns doesn't pile up list screens.
        getFragmentManager().beginTransaction().replace(R.id.logviewer_frag_container, firstFragment).commit();
    }

    boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        boolean rxRunning = false;
        // Integer.MAX_VALUE keeps the result count from cutting off the service being searched
        // for.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                rxRunning = true;
                break;
            }
        }
        if (rxRunning) { // corner case where service is killed, but the system
            // hasn't flushed the Service meta
            rxRunning = RxLoggerService.isRunning;
        }
        return rxRunning;
    }

    /**
     * Record the service state at onCreate and return it.
     */
    boolean pushServiceState() {
        // There is only one slot: each call overwrites the cached state.
        final boolean rxRunning = isServiceRunning(RxLoggerService.class);
        Log.d(TAG, "push srv state:" + mCachedServiceState + "->" + rxRunning);
        mCachedServiceState = rxRunning;
        return rxRunning;
    }

    /**
     * Return the cached service state.
     */
    boolean peekServiceState() {
        return mCachedServiceState;
    }

    /**
     * reloads the service with a cached state.
     */
    boolean popServiceState() {
        // Restores the state from before the UI. A service that wasn't running is stopped; a
        // running one is started without "cfn", so it is not pointed at the UI config file.
        final boolean rxRunning = mCachedServiceState;
        Log.d(TAG, "pop srv state:" + rxRunning);

        if (!rxRunning)
            stopService();
        else
            startService(false);

        return rxRunning;
    }

    /**
     * Stops the RxLogger service.
     */
    void stopService() {
        // The stop message goes through the still-held binding first, then the service itself is
        // stopped.
        sendStopToService();
        stopService(new Intent(this, RxLoggerService.class));
    }

    /** Starts the RxLogger service, optionally pointing it to the UI config file. */
    void startService(boolean flushUIConfigToDisk) {
        Intent i = new Intent(this, RxLoggerService.class);
        if (flushUIConfigToDisk) {
            // Without "cfn" the service is given no UI config path.
            i.putExtra(RxLoggerService.KEY_CONFIG_FILENAME, UIConfig.getPath());
        }
        startService(i);
    }

    /** UI application hook for the service. */
    public static void startUIService(Context ctxt) {
        // Static so it can be called with any Context; failures are logged and swallowed.
        try {
            Intent i = new Intent(ctxt, RxLoggerService.class);
            i.putExtra(RxLoggerService.KEY_CONFIG_FILENAME, UIConfig.getPath());
            ctxt.startService(i);
        } catch (Exception ex) {
            Log.e(TAG, "Error starting service with UI config:" + ex.getMessage());
        }
    }

    /** Sends a 'stop' message to the running RxLoggerService*/
    void sendStopToService() {
        // The Messenger exists only after onServiceConnected, so a stop requested before the
        // connection completes is skipped.
        if (null != mRxLoggerService) {
            try {
                Message msg = Message.obtain(null, RxLoggerPrivateInterface.ANDROID_MONITOR_STOP, 0, 0);
                mRxLoggerService.send(msg);
            } catch (Exception ex) {
                Log.w(TAG, "Error sending stop to service:" + ex.getMessage());
            }
        }
    }

    /** Unbinds this activity from the RxLogger service. */
    void disconnectFromService() {
        Log.d(TAG, "disconnectFromService: nullcon?" + (null == mRxLoggerConnection));
        if (null != mRxLoggerConnection) {
            // The connection is nulled after unbinding, so a second call doesn't unbind twice.
            // Unbinding a connection that isn't bound throws IllegalArgumentException.
            unbindService(mRxLoggerConnection);
        }
        mRxLoggerConnection = null;
    }

    /** Establishes a connection between this activity class and the RxLoggerService for administrative actions.*/
    void connectToService() {
        // Any earlier binding is dropped so only one connection is held at a time.
        disconnectFromService();
        mRxLoggerConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mRxLoggerService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mRxLoggerService = new Messenger(service);
                Log.i(TAG, "Connected to:" + name);
            }
        };

        boolean bnd = bindService(new Intent(this, RxLoggerService.class), mRxLoggerConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "connectToService:bnd:" + bnd + " msgr:" + mRxLoggerService);
    }

    @Override
    public boolean pluginSelected(Fragment nextFrag, boolean stopService) {
        if (null != nextFrag) {
            Log.i(TAG, "pluginSelected:" + nextFrag.getClass().toString() + " restart?" + stopService);
            try {
                FragmentTransaction fragTrans = getFragmentManager().beginTransaction();
                fragTrans.replace(R.id.logviewer_frag_container, nextFrag);
                // With the back-stack entry, Back returns to the plugin list.
                fragTrans.addToBackStack(null);

                // The restart happens before the commit. PluginListFragment always passes false
                // here.
                if (stopService) {
                    stopService();
                    startService(true);
                }
                fragTrans.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Always returns false.
        return false;
    }

    /**
     * @param plugin
     *            the key of the plugin config.
     * @return true if the Enable setting (for the "pluginKey" plugin), in the main config, is configured for plugin running, false otherwise.
     */
    boolean pluginEnabledInMain(String plugin) {
        boolean pluginState = false;
        // Returns false when the main config is absent or empty, when it has no bundle for the
        // plugin, or when that bundle lacks "Enable Plugin".
        if (null != mMainConfig && !mMainConfig.isEmpty()) {
            Bundle cfg = mMainConfig.getBundle(plugin);

            if (null != cfg) {
                pluginState = cfg.getBoolean("Enable Plugin", pluginState);
            }
        }
        return pluginState;
    }

    @Override
    public void viewingPlugin(String pluginKey, boolean onScreen) {
        // synchronize the UI config with whether or not a plugin is onscreen...

        Log.i(TAG_CONFIG, "viewingPlugin(" + pluginKey + "," + onScreen + ")");
        // mMergedUIConfig must be non-null here; onCreate always sets it.
        Bundle pluginCfg = mMergedUIConfig.getBundle(pluginKey);

        // "Main" is never toggled, and keys with no bundle in the merged config are ignored.
        if ((null == pluginKey || !pluginKey.equals("Main")) && null != pluginCfg) {

            // If the service was running before the UI and the main config enables this plugin,
            // leaving or entering its screen doesn't change its setting.
            if (pluginEnabledInMain(pluginKey) && peekServiceState()) { // plugin is enabled in main config and service is running.
                Log.i(TAG_CONFIG, pluginKey + " should be running and we'll leave it unmodified.");
            } else {

                // Defaulting to !onScreen makes a missing key count as a mismatch, so the key gets
                // written.
                final boolean enabled = pluginCfg.getBoolean("Enable Plugin", !onScreen);

                // Example: the screen is opened (onScreen true) and the stored value is false, so
                // it is set to true and the file is rewritten.
                if (onScreen != enabled) { // mismatch, change appropriately.
                    Log.d(TAG_CONFIG, "plugin doesn't match - set and flush:" + pluginKey);
                    pluginCfg.putBoolean("Enable Plugin", onScreen);

                    // The whole merged config is exported, not only this plugin's bundle.
                    XMLConfig cfg = new XMLConfig(UIConfig.getPath());
                    cfg.export(mMergedUIConfig);

                } else {
                    Log.d(TAG_CONFIG, "plugin is already enabled in merged ui config.");
                }
            }
        }
    }

    @Override
    public boolean pluginConfigChangeRequest(final String pluginKey, Bundle pluginBundle, final boolean runPlugin) {
        Log.i(TAG, "config chgd for:" + pluginKey + " restart?" + runPlugin);
        boolean success = false;

        if (null == pluginBundle || pluginBundle.isEmpty() || null == mMergedUIConfig) {
            Log.w(TAG_CONFIG, "Bad config " + (null == pluginBundle) + " " + (null == mMergedUIConfig));
        } else {
            // Only plugins already present are merged; no new top-level keys are added.
            if (!mMergedUIConfig.containsKey(pluginKey)) {
                Log.w(TAG_CONFIG, "LogViewer config does not contain:" + pluginKey);
            } else { // config contains the key
                try {
                    // This result is overwritten below, so success ends up true whenever the
                    // export doesn't throw.
                    success = mergeConfig(pluginKey, pluginBundle);
                    long scs = SystemClock.uptimeMillis();

                    // now, flush the entire broken out bundle, to the XML file...
                    new XMLConfig(UIConfig.getPath()).export(mMergedUIConfig);
                    Log.i(TAG_CONFIG, "export:" + (SystemClock.uptimeMillis() - scs) + "ms");

                    if (false) {
                        stopService();
                        startService(true);
                    }

                    success = true;
                } catch (Exception ex) {
                    Log.e(TAG_CONFIG, "pluginConfigChange(" + pluginKey + "):" + ex.getMessage());
                }
            }
        }
        return success;
    }

    /** Takes the 'newConfig' of the specified 'plugin', and merges it into the masterConfig bundle for the 'plugin' Bundle value.*/
    boolean mergeConfig(final String plugin, Bundle newConfig) {
        // If the main config has no bundle for the plugin, nothing is merged.
        Bundle masterConfig = mMainConfig.getBundle(plugin);
        Log.i(TAG_CONFIG, "merging plugin " + plugin);

        if (null != masterConfig && null != newConfig && !newConfig.isEmpty()) { // master and local exist when loaded?
            final boolean newSettingEnabled = newConfig.getBoolean("Enable Plugin", false); // is plugin on in new config?
            Log.i(TAG_CONFIG, "turning on:" + newSettingEnabled + "  srvc rnng prior to UI?:" + peekServiceState());

            // If the plugin is off in the new config and the service was running before the UI,
            // the main config's bundle is put back. Otherwise the new bundle replaces the entry.
            if (!newSettingEnabled && peekServiceState()) // plugin is off in local/new config.
            // and in the main config
            {
                mMergedUIConfig.putBundle(plugin, mMainConfig.getBundle(plugin));
            } else { // new settings
                mMergedUIConfig.putBundle(plugin, newConfig);
            }
        }
        return false;
    }

    // track the active (non-dialog) fragment, used to dispatch dialog callbacks...
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Dialog fragments are skipped, so the id keeps pointing at the plugin view that the
        // dialogs act on.
        if (!DialogFragment.class.isInstance(fragment)) {
            mActiveFragmentid = fragment.getId();
        }
    }

    @Override
    public void onFontSelection(FontSizeDialog.TextSize size) {
        final Fragment frag = getFragmentManager().findFragmentById(mActiveFragmentid);
        if (null != frag) {
            try {
                // A fragment that isn't a FontSizeSelectionListener is logged, and the selection
                // is dropped.
                FontSizeDialog.FontSizeSelectionListener listener = (FontSizeDialog.FontSizeSelectionListener) frag;
                listener.onFontSelection(size);
            } catch (ClassCastException ex) {
                Log.e(TAG, "Fragment does not implement FontSizeSelectionListener:" + frag.toString());
            }
        }
    }

    /** Utility method used to determine the active plugin fragment that implements the HighlightStringListener, if present.*/
    HighlightDialog.HighlightStringListener getActiveHighlightListener() {
        HighlightDialog.HighlightStringListener hsl = null;
        final Fragment frag = getFragmentManager().findFragmentById(mActiveFragmentid);

        if (null != frag) {
            try {
                hsl = (HighlightDialog.HighlightStringListener) frag;
            } catch (ClassCastException ex) {
                hsl = null;
                Log.e(TAG, "Fragment does not implement HighlightStringListener:" + frag.toString());
            }
        } else {
            Log.w(TAG, "Fragment does not exist:" + mActiveFragmentid);
        }

        return hsl;
    }

    /** Dispatch the HighlightStringListener request to the active plugin fragment that implements the HighlightStringListener, if present.*/
    @Override
    public void onClearHighlightString() {
        final HighlightDialog.HighlightStringListener hsl = getActiveHighlightListener();
        if (null != hsl) {
            hsl.onClearHighlightString();
        }
    }

    /** Dispatch the HighlightStringListener request to the active plugin fragment that implements the HighlightStringListener, if present.*/
    @Override
    public void onSetHighlightString(String highlight) {
        final HighlightDialog.HighlightStringListener hsl = getActiveHighlightListener();
        if (null != hsl) {
            hsl.onSetHighlightString(highlight);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.base_view_menu, menu);
        // Both menus are inflated into the same Menu, base items first.
        getMenuInflater().inflate(R.menu.ui_root, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onSart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "Destroy activity, restore the state of the service.");
        if (null != mInteractionTimer) {
            // Cancelling first keeps the timer's finish() from firing during teardown.
            mInteractionTimer.cancel();
        }
        // This runs before disconnecting, so the stop message can still use the binding.
        popServiceState();
        disconnectFromService();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // The timer is created once, using mUIInactivityTimeout at that moment. Later changes to
        // the timeout don't affect it.
        if (null == mInteractionTimer) {

            // The interval equals the total time, so onTick has nothing to do before onFinish.
            mInteractionTimer = new CountDownTimer(mUIInactivityTimeout, mUIInactivityTimeout) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // does nothing
                }

                @Override
                public void onFinish() {
                    Log.i(TAG, "User hasn't interacted with screen.");
                    // finish() leads to onDestroy, which restores the service state.
                    finish();
                }
            };

        } else {
            Log.i(TAG, "Cancel interaction timer.");
            // Each interaction restarts the full timeout, 300000 ms by default.
            mInteractionTimer.cancel(); // clear the pending timeout
        }

        mInteractionTimer.start(); // restart the timer.
    }
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean sel = false;
        switch (item.getItemId()) {
            case R.id.acton_ui_about:
                startActivity(new Intent(this, AboutActivity.class));
                sel = true;
                break;
            case R.id.action_ui_settings:
                Intent i = new Intent(this, SettingsMain.class);
                // The settings screen returns the edited config under the same key, which
                // onActivityResult reads.
                i.putExtra(SettingsMain.SETTINGS_EXTRA_CONFIG, mMergedUIConfig);
                i.putExtra(SettingsMain.SETTINGS_EXTRA_TITLE, getText(R.string.title_activity_settings) + " (UI)");
                // Request code 99 is matched in onActivityResult.
                startActivityForResult(i, 99);
                sel = true;
                break;
            case R.id.action_archived_data:
                Fragment frag = getFragmentManager().findFragmentById(mActiveFragmentid);
                String path = Utility.getStoragePath().getPath() + File.separator + "RxLogger";
                // A class name containing "snapshot" in any case switches to the "snapshots"
                // subfolder. Example: <storage>/RxLogger becomes <storage>/RxLogger/snapshots.
                if (null != frag && frag.getClass().toString().toLowerCase().contains("snapshot")) {
                    path += File.separator + "snapshots";
                }
                Intent dirIntent = new Intent(this, LogBrowser.class);
                dirIntent.putExtra("path", path);
                startActivity(dirIntent);

                sel = true;
                break;
            default:
                sel = super.onOptionsItemSelected(item);
        }
        return sel;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (99 == requestCode && resultCode == Activity.RESULT_OK) {
            if (null != data) {

                Bundle cfg = data.getBundleExtra(SettingsMain.SETTINGS_EXTRA_CONFIG);
                if (null != cfg) {
                    // The returned bundle itself becomes the merged config.
                    mMergedUIConfig = cfg; // copy bundle.
                    XMLConfig xmlcfg = new XMLConfig(UIConfig.getPath());
                    // The list is rebuilt after this so its viewers take their bundles from the
                    // new merged config.
                    xmlcfg.export(cfg);

                    // UI config is updated, update the fragments displayed on the screen
                    showPluginListFrag();

                }
            }
        }
    }
}
