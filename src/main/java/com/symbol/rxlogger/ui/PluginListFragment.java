package com.symbol.rxlogger.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.symbol.rxlogger.kernellogs.KernelLogTask;
import com.symbol.rxlogger.main.R;
import com.symbol.rxlogger.snapshot.SnapshotTask;
import com.symbol.rxlogger.ui.main.MainLogFragment;
import com.symbol.rxlogger.ui.readers.LogcatFragment;
import com.symbol.rxlogger.ui.readers.RxLoggerLogFollowerFragment;
import com.symbol.rxlogger.ui.snapshot.Snapshot;
import com.symbol.rxlogger.ui.snapshot.SnapshotItem;

import java.io.File;
import java.util.ArrayList;

/**
 * A fragment representing a list of plugin associated with a container -
 * returned to the activity through the PluginSelectedListener interface when the user clicks on an entry.
 */
public class PluginListFragment extends ListFragment {

    private static final String TAG = "PluginListFragment";
    /**
     * This stays null if the activity doesn't implement the interface; a click then fails inside
     * the try and is only logged.
     */
    PluginSelectedListener mListener;
    ArrayList<Viewer> mViewers; // viewer entries shown in the list.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        // This needs the attached activity, since getConfigBundle reads its merged config.
        mViewers = buildViewers();            
        // Row text comes from Viewer.toString, the description.
        ArrayAdapter<Viewer> adapter = new ArrayAdapter<Viewer>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, mViewers);
        setListAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater); // start with parent defined menu items
        inflater.inflate(R.menu.ui_settings_menu, menu);
    }

    /** Returns a bundle of the configuration from the parent containing activity.*/
    Bundle getConfigBundle(String pluginName) {
        // Never returns null. A failure, such as a non-LogViewerActivity parent, or a missing
        // plugin key yields an empty Bundle.
        Bundle b = null;
        try {
            LogViewerActivity lva = (LogViewerActivity) getActivity();
            // A null or empty name returns the whole merged config.
            if (null == pluginName || pluginName.isEmpty()) {
                b = lva.mMergedUIConfig; // merged config, containing all of the plugins.
            } else {
                b = lva.mMergedUIConfig.getBundle(pluginName); // specific config for single plugin.
            }
        } catch (Exception ex) {
            Log.w(TAG, "Error getting config from parent activity:" + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (null == b) {
                b = new Bundle();
            }
        }
        return b;
    }

    ArrayList<Viewer> buildViewers() {
        // Ids 1 to 4 must match the switch in onListItemClick, and list order sets each click
        // position.
        mViewers = new ArrayList<Viewer>(10);
        mViewers.add(new Viewer(PluginSelectedListener.MAIN_PLUGIN, "Main Log", getConfigBundle(PluginSelectedListener.MAIN_CONFIG_KEY)));
        mViewers.add(new Viewer(PluginSelectedListener.SNAPSHOT_PLUGIN, "Snapshots", getConfigBundle(PluginSelectedListener.SNAPSHOT_CONFIG_KEY)));
        mViewers.add(new Viewer(PluginSelectedListener.LOGCAT_PLUGIN, "Logcat", getConfigBundle(PluginSelectedListener.LOGCAT_CONFIG_KEY)));

        // The path is built from "Log Path" and "Kernel Log Filename", or the default when either
        // is missing. For example, "/x" and "klog" give "/x/klog0.txt".
        // A copy, so the viewer's "path" and plugin name stay out of the merged config.
        Bundle bnd = new Bundle(getConfigBundle(PluginSelectedListener.KLOGGER_CONFIG_KEY));
        String path;
        if (null == bnd.getString("Log Path") || null == bnd.getString("Kernel Log Filename")) {
            bnd = new Bundle();
            path = KernelLogTask.DEFAULT_LOG_PATH + File.separator + "KLog";
        } else {
            path = bnd.getString("Log Path") + File.separator;
            path += bnd.getString("Kernel Log Filename");
        }
        path += "0.txt";
        bnd.putString("path", path); // substitute the path to a log file, instead of a prefix.
        mViewers.add(new Viewer(PluginSelectedListener.KLOGGER_PLUGIN, "klogger", bnd));

        return mViewers;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (PluginSelectedListener) activity;
        } catch (ClassCastException ex) {
            Log.e(TAG, "Containing activity must implement " + PluginSelectedListener.class);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // on click, the parent activity is notified through the Plugin Selected listener interface.

        try {
            // The position indexes mViewers in the order buildViewers added them.
            Viewer viewer = mViewers.get(position);
            Log.i(TAG, "Clicked on:" + viewer);

            Fragment fragToShow = null;

            switch (viewer.getId()) {
                case PluginSelectedListener.MAIN_PLUGIN:
                    fragToShow = new MainLogFragment();
                    fragToShow.setArguments(viewer.getConfig());
                    break;
                case PluginSelectedListener.SNAPSHOT_PLUGIN:
                    fragToShow = buildSnapshotFragment(viewer.getConfig());
                    break;
                case PluginSelectedListener.LOGCAT_PLUGIN:
                    fragToShow = LogcatFragment.newLogcatFragment(viewer.getConfig());
                    break;
                case PluginSelectedListener.KLOGGER_PLUGIN:
                    fragToShow = RxLoggerLogFollowerFragment.newInstance(viewer.getConfig(), PluginSelectedListener.KLOGGER_CONFIG_KEY);
                    break;
                default:
                    Log.w(TAG, "No plugin:" + viewer.getId());
            }

            // request to display the log, contained in the respective plugin - do not cause a service restart
            if (null != fragToShow) {
                // Passing false means only viewing a log never restarts the service.
                mListener.pluginSelected(fragToShow, false);
            }

        } catch (Exception ex) {
            Log.e(TAG, "Error on plugin (" + position + ") clicked:" + ex.getMessage());
        }
    }

    /** Return a snapshot fragment that knows how to display the snapshot data, allowing users to browse through the snapshots. */
    Fragment buildSnapshotFragment(Bundle snapConfig) {

        Bundle fragConfig = new Bundle();
        String rootSnapshotPath = SnapshotTask.DEFAULT_LOG_PATH;
        if (null != snapConfig) { // config on the snapshot
            // This key is "Log path" with a lowercase p. The plugin config is also nested under
            // "SnapshotPlugin" for the fragment.
            rootSnapshotPath = snapConfig.getString("Log path", rootSnapshotPath);
            fragConfig.putBundle("SnapshotPlugin", snapConfig);
        }

        SnapshotItem si = new SnapshotItem(rootSnapshotPath, true);
        fragConfig.putSerializable("si", si);
        Log.d(TAG, "Create dynamic snapshot on:" + rootSnapshotPath);
        return Snapshot.newInstance(fragConfig);
    }

    /** Inner class used as the wrapper for an plugin viewer.*/
    class Viewer {
        String mDescription; // a more verbose description, used by the toString method
        Bundle mConfig; // configuration of this viewer
        int mId; // is used to map viewer to fragment.

        Viewer(int id, String desc, Bundle cfg) {
            mDescription = desc;
            mConfig = cfg;
            mId = id;
        }

        public int getId() {
            return mId;
        }

        public Bundle getConfig() {
            return mConfig;
        }

        @Override
        public String toString() {
            return mDescription;
        }
    }
}
