/*
 * Gives the user controls to start and stop the logging service, edit the service config and the
 * UI config, browse and view logs, and request a backup. The activity binds to RxLoggerService in
 * onStart and talks to it through Messengers: requests go out on mService, and replies come back
 * on mActivity, whose IncomingHandler passes them to handleMessage. A GET_CONFIG reply is either
 * sent straight back as the default config or opened in SettingsMain for editing, and the edited
 * bundle returns through onActivityResult and is sent with SET_CONFIG. A config that is ready
 * while the service is unbound waits in mConfig, flagged by mUpdateConfigPending, until the
 * connection comes up.
 */
package com.symbol.rxlogger.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.symbol.rxlogger.ui.LogViewerActivity;
import com.symbol.rxlogger.ui.readers.LogBrowser;
import com.symbol.rxlogger.ui.utils.UIConfig;

import java.io.File;
import java.lang.ref.WeakReference;

public class MainActivity extends Activity {
    /**
     * Request code for editing the service config in SettingsMain; the UI-only settings screen
     * uses the literal 99 instead, so the two results are told apart in onActivityResult.
     */
    private static final int SETTINGS_RESULT = 0;

    public static final String TAG = "MainActivity";

    /**
     * Non-null only between onServiceConnected and onStop or onServiceDisconnected; every send
     * below checks it and silently skips when it is null.
     */
    Messenger mService = null;
    /**
     * Put into the GET_CONFIG request bundle so the service has a Messenger to reply to; replies
     * reach handleMessage through IncomingHandler.
     */
    Messenger mActivity = null;
    boolean mIsRunning;

    Button mStartButton;
    Button mStopButton;

    boolean mMonitorServiceBound = false;
    boolean mPluginBound = false;

    /**
     * Set when a config is ready but no service is bound; onServiceConnected sends mConfig and
     * clears it.
     */
    boolean mUpdateConfigPending = false;
	/**
	 * While set, the next GET_CONFIG reply is taken as the default config and sent back, instead
	 * of opening the settings screen.
	 */
	boolean mDefaultConfigFileSetupInProgress = false;

    Bundle mConfig = null;

	private final String BACKUP_NOW_ACTION = "com.symbol.rxlogger.intent.action.BACKUP_NOW";


	/**
     * Constructor
     */
	public MainActivity() {
		// Needed to receive messages
		mActivity = new Messenger(new IncomingHandler(this));
	}

	/**
     * Called when activity is created for the first time
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_main);

		// The backup service is started only when its static flag says it is not already
		// available.
		if (!BackupNowService.isBackupNowAvailable) {
			Intent backupNowServiceIntent = new Intent(this, BackupNowService.class);
        	startService(backupNowServiceIntent);
        }

		mStartButton = (Button)findViewById(R.id.start_button);
		mStopButton = (Button)findViewById(R.id.stop_button);
	}

	/**
	 * This gets called before the activity is actually destroyed
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	/**
	 * Handle messages from service
	 *
	 * @param msg
	 *
	 */
	public void handleMessage(Message msg) {
		// ANDROID_MONITOR_GET_CONFIG carries the service's current config in the message data.
		switch (msg.what) {
			case RxLoggerPrivateInterface.ANDROID_MONITOR_GET_CONFIG: {
				Bundle config = msg.getData();

				Log.d(TAG, "GetConfig command - null?:" + (config == null));

				if (config != null) {
					// Default-config path: the flag is cleared first, so only one reply is
					// consumed this way, and the service's own config is returned to it with
					// SET_CONFIG.
					if (mDefaultConfigFileSetupInProgress) {
						mDefaultConfigFileSetupInProgress = false;
						this.mConfig=config;

						if (mConfig != null) {
							Log.d(TAG, "Recevied default settings");

							if (mService != null) {
								doSendConfig();
							}
							else {
								Log.d(TAG, "Service not yet bound");
								mUpdateConfigPending = true;
							}
						}
					}
					else {
						// The user edits the config here; the result comes back in
						// onActivityResult under SETTINGS_RESULT.
						Intent i = new Intent(this, SettingsMain.class);
						i.putExtra(SettingsMain.SETTINGS_EXTRA_CONFIG, config);
						startActivityForResult(i, SETTINGS_RESULT);
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
     * Handle the activity result for the settings activity
     */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_RESULT) {
            // A cancelled settings screen or one with no data leaves mConfig unchanged and sends
            // nothing.
            if (resultCode == RESULT_OK && data != null) {
                mConfig = data.getBundleExtra(SettingsMain.SETTINGS_EXTRA_CONFIG);

                if (mConfig != null) {
                	Log.d(TAG, "Recevied updated settings");

                	if (mService != null) {
                		doSendConfig();
                	}
                	else {
                		Log.d(TAG, "Service not yet bound");
            			mUpdateConfigPending = true;
                	}
                }
            }
        }
		else if (requestCode == 99) {
			// Result of the UI settings screen started from the menu; it is written to the UI
			// config file through XMLConfig and never sent to the service.
			if (resultCode == RESULT_OK && data != null) {
				Bundle uiConfig = data.getBundleExtra(SettingsMain.SETTINGS_EXTRA_CONFIG);

				if (uiConfig != null) {
					new XMLConfig(UIConfig.getPath()).export(uiConfig);
				}
			}
		}
    }

    /**
     * Ask monitor service for status
     */
	private void queryServiceStatus()
	{
		try
		{
			Log.d(TAG, "Query service status ..." + mService);
			// No target handler and no replyTo are set, so any status answer from the service is
			// not routed back through this message.
			Message msg = Message.obtain(null,
					RxLoggerPrivateInterface.ANDROID_MONITOR_REQUEST_STATUS, 0, 0);

			if (mService != null) {
				mService.send(msg);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to query service.", e);
		}

	}

	/**
	 * send current config to monitor service for publish
	 */
	private void doSendConfig()
	{
		try
		{
			if (mConfig != null)
			{

				Message msg = Message.obtain(null,
						RxLoggerPrivateInterface.ANDROID_MONITOR_SET_CONFIG, 0, 0);

				// The whole config bundle travels as the message data.
				msg.setData(mConfig);

				if (mService != null) {
					mService.send(msg);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error sending config to activity", e);
		}

	}

	/**
     *
     * Called when the current activity is being paused and another activity is about to be restored.
     *
     * <p>
     * {@inheritDoc}
     */
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(TAG, "onPause");

		// Paired with the registration in onResume, so the receiver only gets status broadcasts
		// while the activity is in the foreground.
		unregisterReceiver(mStatusReceiver);
	}

	/**
     * Called when the current activity is being resumed.
     */
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");

		super.onResume();

		registerReceiver(mStatusReceiver, new IntentFilter("com.symbol.rxlogger.intent.action.STATUS"));

		SharedPreferences sharedPref = getSharedPreferences(RxLoggerPrivateInterface.RXLOGGER_SHARED_PREFS, MODE_PRIVATE);
		// Running state comes from the run-on-boot preference written by the Start and Stop
		// buttons, not from the service. Only one button is disabled here; the other keeps
		// whatever enabled state it already had.
		mIsRunning = sharedPref.getBoolean(RxLoggerPrivateInterface.RXLOGGER_RUN_ON_BOOT, false);

		Log.d(TAG, "Query mIsRunning status ..." + mIsRunning);
		if (mIsRunning) {
			mStartButton.setEnabled(false);
		}
		else {
			mStopButton.setEnabled(false);
		}
	}

	@Override
	protected void onStart()
	{
		Log.d(TAG, "onStart");
		super.onStart();

		// mMonitorServiceBound turns true only once onServiceConnected runs, and onStop unbinds
		// and clears it, so each start binds at most once.
		if (!mMonitorServiceBound)
		{
			Log.d(TAG, "Binding to monitor service");
			Intent intent = new Intent(this, RxLoggerService.class);
			bindService(intent, mMonitorServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		Log.d(TAG, "onStop");

		if (mMonitorServiceBound)
		{
			Log.d(TAG, "Unbinding from monitor service");
			unbindService(mMonitorServiceConnection);
			mMonitorServiceBound = false;
			mService = null;
		}
	}

	private ServiceConnection mMonitorServiceConnection = new ServiceConnection()
	{

		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Log.d(TAG, "MonitorServiceConnection: onServiceConnected");
			mService = new Messenger(service);
			mMonitorServiceBound = true;

			// A pending config is sent before the status query and before the default-config
			// check, so the user's edits reach the service first.
			if (mUpdateConfigPending)
			{
				Log.d(TAG,
						"Request to update config was pending, sending now");
				doSendConfig();
				mUpdateConfigPending = false;
			}

			queryServiceStatus();

			Log.d(TAG, "checking for conf file: "
					+ RxLoggerService.CONFIG_PATH);

			File confFile = new File(RxLoggerService.CONFIG_PATH);

			// With no config file on disk, createDefaultConfig asks the service for its current
			// config and marks the reply to be sent back as the default.
			if (!confFile.exists())
			{
				Log.d(TAG, "main conf file: "
						+ RxLoggerService.CONFIG_PATH
						+ " missing.");

				createDefaultConfig();
			}

		}

		public void onServiceDisconnected(ComponentName className)
		{
			Log.d(TAG, "MonitorServiceConnection: onServiceDisconnected");
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mMonitorServiceBound = false;
			mService = null;
		}

	};

	private boolean mCachedNotificationSetting = true;

	BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String textMsg = (String) getText(R.string.app_name);
				int value = intent.getIntExtra("status", 0);
				// A broadcast without the notified extra keeps the last value seen, which starts
				// out true.
				mCachedNotificationSetting = intent.getBooleanExtra("notified", mCachedNotificationSetting);
				boolean notify = mCachedNotificationSetting;
				Log.i(TAG, "Received: Intent:" + value + " " + intent.hasExtra("status") + " notify:" + notify + "|" + intent.hasExtra("notified"));
				
				// When notified is true the title is just the app name; otherwise it gets ": "
				// plus running when the status is non-zero, or stopped when it is zero or missing.
				if (notify == false) {
					textMsg += ": ";
					// Show the detailed status in the title only when it isn't notified.
					if (value != 0) {
						textMsg += getText(R.string.notification_state_running);
					} else {
						textMsg += getText(R.string.notification_state_stopped);
					}
				}
				// Title changes are posted to the UI thread through TitleUpdater.
				runOnUiThread(new TitleUpdater(MainActivity.this,
						textMsg));
			}
		}
	};

	private class TitleUpdater implements Runnable {

		Activity mActivity;
		String mStatusValue;

		TitleUpdater(Activity act, String value) {
			mActivity = act;
			mStatusValue = value;
		}

		@Override
		public void run() {
			mActivity.setTitle(mStatusValue);
		}

	}

	 /**
	  * Holds the activity only weakly, so a queued message does not keep it alive; once the
	  * activity is collected, incoming messages are dropped.
	  */
	 static class IncomingHandler extends Handler {

        private final WeakReference<MainActivity> mActivity;

        public IncomingHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MainActivity activity = mActivity.get();
            if (activity != null)
            	activity.handleMessage(msg);
        }
    }

	 /**
	  * Handles the Start button click from the UI
	  *
	  * @param View view
	  */
	 public void startClicked(View view) {
       	Log.d(TAG, "startClicked");

      	SharedPreferences sharedPref = getSharedPreferences(RxLoggerPrivateInterface.RXLOGGER_SHARED_PREFS, MODE_PRIVATE);
      	// commit writes the flag synchronously, so onResume reads the new state even if it runs
      	// right after.
      	sharedPref.edit().putBoolean(RxLoggerPrivateInterface.RXLOGGER_RUN_ON_BOOT, true).commit();

		Intent intent = new Intent(this, RxLoggerService.class);
		startService(intent);

		//Disable the Start Button for 10 secs
		mStartButton.setEnabled(false);
		mIsRunning = true;
		// Start stays disabled and Stop is re-enabled after the ten-second wait in EnableTask.
		new EnableTask().execute(mStopButton);
	}

	/**
	 * Handles the stop button click from the UI
	 *
	 * @param View
	 *            view
	 */
	public void stopClicked(View view) {
		Log.d(TAG, "stopClicked");

		SharedPreferences sharedPref = getSharedPreferences(RxLoggerPrivateInterface.RXLOGGER_SHARED_PREFS, MODE_PRIVATE);
		sharedPref.edit().putBoolean(RxLoggerPrivateInterface.RXLOGGER_RUN_ON_BOOT, false).commit();

		long startms = SystemClock.uptimeMillis();

		try
		{
			// When bound, STOP is sent before stopService so the service gets the command first;
			// when unbound, only stopService runs.
			if (mService != null) {
				Message msg = Message.obtain(null,
						RxLoggerPrivateInterface.ANDROID_MONITOR_STOP, 0, 0);
				mService.send(msg);
				Log.i(TAG,
						"STOP sent to service. "
								+ (SystemClock.uptimeMillis() - startms) + " ms");
			}
		}
		catch (RemoteException e1)
		{
			Log.e(TAG, "Error sending stop command", e1);
		}

		// The timer is reset so the second log line measures stopService alone.
		startms = SystemClock.uptimeMillis();
		Intent intent = new Intent(this, RxLoggerService.class);
		stopService(intent);

		Log.i(TAG, "stopService called. "
				+ (SystemClock.uptimeMillis() - startms) + " ms");

		mStopButton.setEnabled(false);
		mIsRunning = false;
		new EnableTask().execute(mStartButton);
	}


	/**
	 * 10 secs delay in enable button click after start or stop
	 */
	private class EnableTask extends AsyncTask<Button, Integer, Button> {

		@Override
		protected Button doInBackground(Button... button) {
			try {
				// Runs on a background thread; an interrupt ends the wait early and the button is
				// enabled anyway.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return button[0];
		}

		@Override
		protected void onPostExecute(Button btn)
		{
			// onPostExecute runs on the UI thread, where the view may be changed.
			btn.setEnabled(true);
		}
	}

	/**
	 * Returns false only when no activity handles the intent; viewClicked then shows a toast,
	 * while the menu path just returns false.
	 */
	boolean startLogViewer() {
		boolean successful = false;
		Intent intent = new Intent(this, LogViewerActivity.class);
		intent.putExtra("CONFIG", RxLoggerService.CONFIG_PATH);

		try {
			startActivity(intent);
			successful = true;
		} catch (ActivityNotFoundException e) {
			// do nothing. Ideally we should log or toast something
		}
		return successful;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		getMenuInflater().inflate(R.menu.ui_settings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.action_archived_data:
				Intent intent = new Intent(MainActivity.this, LogBrowser.class);
				// The archive browser is pointed at the RxLogger folder under the storage path
				// Utility reports.
				String path = Utility.getStoragePath().getPath() + "/RxLogger";
				intent.putExtra("path", path);
				startActivity(intent);
				break;
			case R.id.action_viewlogs:
				result = startLogViewer();
				break;
			case R.id.action_settings:
				doSettings();
				break;
			case R.id.acton_about:
				Intent aboutIntent = new Intent(this,AboutActivity.class);
				startActivity(aboutIntent);
				break;
			case R.id.action_ui_settings:
				Intent ui_intent = new Intent(this, SettingsMain.class);
				// The UI config is parsed again from its file each time the menu item is chosen,
				// so the screen shows what is on disk.
				Bundle ui_config = new XMLConfig(UIConfig.getPath()).parse();
				ui_intent.putExtra(SettingsMain.SETTINGS_EXTRA_CONFIG, ui_config);
				ui_intent.putExtra(SettingsMain.SETTINGS_EXTRA_TITLE, getText(R.string.title_activity_settings) + " (UI)");
				startActivityForResult(ui_intent, 99);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Request active config from rx service
	 */
	public void sendGetConfigCmdToService()
	{
		try
		{
			if (mService != null) {
				Message msg = Message.obtain(null,
						RxLoggerPrivateInterface.ANDROID_MONITOR_GET_CONFIG, 0, 0);

				Bundle bundle = new Bundle();
				// Without this Messenger the service has nowhere to send the GET_CONFIG reply.
				bundle.putParcelable(RxLoggerPrivateInterface.MAIN_ACTIVITY_HANDLER, mActivity);
				msg.setData(bundle);

				mService.send(msg);
			}

		}
		catch (RemoteException e)
		{
			Log.e(TAG, "Error requesting config from service", e);
		}

	}


	/**
	 * Request config from the service if it is bound
	 */
	public void doSettings()
	{
		sendGetConfigCmdToService();
	}

	public void viewClicked(View view) {
		boolean result = startLogViewer();
		if (!result) {
			Toast.makeText(this, "Could not start log viewer", Toast.LENGTH_LONG)
					.show();
		}
	}

	private void createDefaultConfig()
	{
		// The flag is set before the request goes out, so the reply, whenever it arrives, is
		// handled as the default config.
		mDefaultConfigFileSetupInProgress = true;

		sendGetConfigCmdToService();
	}

	public void backupNowClicked(View view) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
		// Add the buttons
		alertDialog.setTitle(R.string.backupnow_dialog_title).setCancelable(true)
					.setPositiveButton(R.string.backupnow_dialog_positive_text, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent broadcastIntent = new Intent(BACKUP_NOW_ACTION);
							sendBroadcast(broadcastIntent);
						}
					})
					.setNegativeButton(R.string.backupnow_dialog_negative_text, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

		// The dialog text depends on whether BackupNowService finds a config file; confirming
		// sends the backup-now broadcast and cancelling just closes the dialog.
		if (!BackupNowService.isConfigFileAvailable()) {
			alertDialog.setMessage(R.string.backupnow_dialog_message_without_config);
		} else {
			alertDialog.setMessage(R.string.backupnow_dialog_message_with_config);
		}
		AlertDialog dialog = alertDialog.create();
		dialog.show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// During monkey testing, key and touch events are consumed here and never reach the views.
		if (ActivityManager.isUserAMonkey()) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ActivityManager.isUserAMonkey()) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

}
