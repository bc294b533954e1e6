/*
 * Samples battery, screen and boot information into one CSV row per collectData call, and posts an
 * event whenever external power is connected or disconnected. The constructor fixes the 14 column
 * names, and collectData appends its values in the same order, so the two lists must change
 * together. Init registers the two power receivers and DeInit unregisters them. The battery fields
 * keep their last values between calls, and isScrOn depends on the static context that the
 * constructor saves.
 */
package com.symbol.rxlogger.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@SuppressWarnings("unused")
public class Power extends LogModule {
	/************************
	 * Static Constants
	 ************************/
	public static final String TAG = "Power";
	public static final String EVENT_TYPE_POWER = "Power";
	public static final String BATTERY_CURRENT = "batterycurrent";
	public static final String EXTRA_CYCLE = "cycle";
	public static final String EXTRA_MFD = "mfd";
	public static final String EXTRA_SERIALNUMBER = "serialnumber";
	public static final String EXTRA_LASTCHARGELENGTH = "lastchargelength";
	public static final String EXTRA_TIMESINCELASTCHARGE = "timesincelastcharge";
	public static final String EXTRA_TIMESINCELASTFULLCHARGE = "timesincelastfullcharge";
	public static final String EXTRA_TIMEREMAINING = "timeremaining";
	/**
	 * Every constructor call overwrites this, so the last Power built wins. isScrOn throws
	 * NullPointerException if it runs before any Power exists.
	 */
	private static Context _context = null;


	/************************
	 * Data members
	 ************************/
	private float mBatteryCapacity = 0;
	/**
	 * Raw sysfs readings are divided by 1000 before they are stored here, e.g. 350000 becomes 350.
	 * A value from the broadcast extra is stored unchanged.
	 */
	private int mBatteryCurrent = 0;
	private int mBatteryVoltage = 0;
	private float mBatteryTemp = 0;
	private int mBatteryCycle = 0;
	private String mBatteryMfdDate = null;
	private String mBatterySerialNumber = null;
	private int mLengthOfLastCharge = 0;
	private int mTimeSinceLastCharge = 0;
	private int mTimeSinceLastFullCharge = 0;
	private int mEstimatedTimeRemaining = 0;

	/************************
	 * C'tor
	 ************************/
	public Power(Handler eventHandler, Context context) {
		super(eventHandler, context);
		_context = context;
		// The header has 14 columns. collectData must append exactly as many values, in the same
		// order, or values land under the wrong headings.
		final CSVBuilder header = new CSVBuilder();
		header.append("Battery Remaining");
		header.append("Battery Current");
		header.append("Battery Voltage");
		header.append("Battery Temp");
		header.append("Battery Cycles");
		header.append("Battery Manufacture Date");
		header.append("Battery Serial Number");
		header.append("Length of Last Charge");
		header.append("Time Since Last Charge");
		header.append("Time Since Last Full Charge");
		header.append("Estimated Time Remaining");
		header.append("Screen State");
		header.append("Screen Brightness");
		header.append("Boot Count");
		setHeader(header.toString());
	}

	/************************
	 * Broadcast receivers
	 ************************/
	private BroadcastReceiver mPowerConnectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {

			Log.d(TAG, "Got power connected");
			// Only posts a Power event; the intent's extras are not read.
			postEvent(EVENT_TYPE_POWER, "External power connected");
		}
	};

	private BroadcastReceiver mPowerDisconnectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Log.d(TAG, "Got power disconnected");
			postEvent(EVENT_TYPE_POWER, "External power disconnected");
		}
	};

	@Override
	public void Init() {
		super.Init();
		// add the power connected & disconnected intent receiver
		getContext().registerReceiver(mPowerConnectedReceiver,
				new IntentFilter(Intent.ACTION_POWER_CONNECTED));
		getContext().registerReceiver(mPowerDisconnectedReceiver,
				new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

	}

	@Override
	public void DeInit() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so DeInit without a prior Init, or a second DeInit, fails here.
		super.DeInit();
		// Unregister intent receivers
		getContext().unregisterReceiver(mPowerDisconnectedReceiver);
		getContext().unregisterReceiver(mPowerConnectedReceiver);

	}

	private int getNumWakelocks()
	{
		int numWakeLocks = 0;
		return numWakeLocks;
	}

	@SuppressWarnings("deprecation")
	public static int isScrOn() {
		// Needs the static context from the constructor. It returns 1 for screen on and 0 for off,
		// so the CSV gets a number.
		PowerManager pm = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
		boolean isOn = pm.isScreenOn();
		return isOn ? 1 : 0;
	}

	public static int getBrightness() {
		// Stays -1 when the command fails, prints nothing, or prints something that is not an
		// integer, so -1 in the log means the value was not read.
		int brightness = -1;
		Process p = null;
		BufferedReader br = null;
		try {
			p = Runtime.getRuntime().exec(
					"cat /sys/class/leds/lcd-backlight/brightness");
			p.waitFor();
			br = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			String brightnessString = br.readLine();
			if (brightnessString != null) {
				brightness = Integer.parseInt(brightnessString);
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		} finally {
			// The process is destroyed and the reader closed whether or not parsing succeeded; a
			// failed close is ignored.
			if (p != null)
				p.destroy();
			if (br != null)
				try {
					br.close();
				} catch (Exception ex) {
				}

		}
		return brightness;
	}

	private String getBootCount() {
		String bootcount = null;
		Process p = null;
		try {
			// Takes the first line getprop prints as text, without parsing it, so any string the
			// property holds goes into the CSV.
			p = Runtime.getRuntime().exec(
					"getprop persist.sys.reboot_count");
			p.waitFor();
			BufferedReader bt = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			bootcount = bt.readLine();
		} catch (Exception e) {
			Log.e(TAG, "Exception on getting bootcount error:"
					+ e.getMessage());
		}
		if (p != null)
			p.destroy();

		// fall back to "Unknown" when the property could not be read
		if (bootcount == null || bootcount.isEmpty()) {
			bootcount = "Unknown";
		}

		return bootcount;
	}

	@SuppressWarnings("unused")
	@Override
	public String collectData() {
		// Registering a null receiver does not subscribe to anything; it only returns the last
		// sticky ACTION_BATTERY_CHANGED intent, or null if none was sent.
		Intent battInfo = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		if (battInfo != null) {
			int level = battInfo.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = battInfo.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Percent of full charge, truncated to a whole number: level 45 at scale 200 gives
			// 22.5, which is stored as 22.0.
			mBatteryCapacity = (int) (((float) level / (float) scale) * 100.0f);
			mBatteryVoltage = battInfo.getIntExtra(
					BatteryManager.EXTRA_VOLTAGE, -1);
			// The extra is in tenths of a degree: 287 becomes 28.7. A missing extra gives -0.1.
			mBatteryTemp = (battInfo.getIntExtra(
					BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0f);
			// The cycle, date, serial, current and timing extras use custom keys. When a broadcast
			// lacks one, the int fields become -1 and the string fields become null.
			mBatteryCycle = battInfo.getIntExtra(EXTRA_CYCLE, -1);
			mBatteryMfdDate = battInfo.getStringExtra(EXTRA_MFD);
			mBatterySerialNumber = battInfo.getStringExtra(EXTRA_SERIALNUMBER);
			mBatteryCurrent = battInfo.getIntExtra(BATTERY_CURRENT, -1);
			mLengthOfLastCharge = battInfo.getIntExtra(EXTRA_LASTCHARGELENGTH, -1);
			mTimeSinceLastCharge = battInfo.getIntExtra(EXTRA_TIMESINCELASTCHARGE, -1);
			mTimeSinceLastFullCharge = battInfo.getIntExtra(EXTRA_TIMESINCELASTFULLCHARGE, -1);
			mEstimatedTimeRemaining = battInfo.getIntExtra(EXTRA_TIMEREMAINING, -1);

			// battery current is not sent in broadcast on some models,
			// workaround this and read it
			if (mBatteryCurrent == -1) {
				try {
					// Tries three sysfs files in turn, each only while the current is still -1,
					// and divides the raw reading by 1000. A failed read is ignored and the next
					// file is tried.
					Process p = Runtime.getRuntime().exec(
							"cat /sys/class/power_supply/twl6030_battery/current_now");
					p.waitFor();
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							p.getInputStream()));
					String batteryCurrentString = reader.readLine();
					if (batteryCurrentString != null) {
						mBatteryCurrent = (Integer.parseInt(batteryCurrentString) / 1000);
					}
					reader.close();
					if (p != null)
						p.destroy();
				} catch (Exception e) {
				}
				if (mBatteryCurrent == -1) {
					try {
						Process p = Runtime.getRuntime().exec(
								"cat /sys/class/power_supply/battery/current_now");
						p.waitFor();
						BufferedReader reader = new BufferedReader(new InputStreamReader(
								p.getInputStream()));
						String batteryCurrentString = reader.readLine();
						if (batteryCurrentString != null) {
							mBatteryCurrent = (Integer.parseInt(batteryCurrentString) / 1000);
						}
						reader.close();
						if (p != null)
							p.destroy();
					} catch (Exception e) {
					}
				}

				if (mBatteryCurrent == -1) {
					try {
						Process p = Runtime.getRuntime().exec(
								"cat /sys/class/power_supply/battery/batt_current_now");
						p.waitFor();
						BufferedReader reader = new BufferedReader(new InputStreamReader(
								p.getInputStream()));
						String batteryCurrentString = reader.readLine();
						if (batteryCurrentString != null) {
							mBatteryCurrent = (Integer.parseInt(batteryCurrentString) / 1000);
						}
						reader.close();
						if (p != null)
							p.destroy();
					} catch (Exception e) {
					}
				}

				// report current as positive while charging and
				// negative while discharging.
				boolean isCharging;
				// Only BATTERY_STATUS_CHARGING counts as charging; full, not charging and unknown
				// all get a negative sign, e.g. 350 while discharging becomes -350.
				int status = battInfo.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
				if (isCharging) {
					mBatteryCurrent = (mBatteryCurrent >= 0) ? mBatteryCurrent : (mBatteryCurrent * -1);
				} else {
					mBatteryCurrent = (mBatteryCurrent < 0) ? mBatteryCurrent : (mBatteryCurrent * -1);
				}

			}

		} else {
			// Without a battery broadcast only these four fields reset to -1; the others keep
			// whatever an earlier call stored.
			mBatteryCapacity = -1;
			mBatteryVoltage = -1;
			mBatteryTemp = -1;
			mBatteryCurrent = -1;
		}

		CSVBuilder logData = new CSVBuilder();
		logData.append(mBatteryCapacity);
		logData.append(mBatteryCurrent);
		logData.append(mBatteryVoltage);
		logData.append(mBatteryTemp);
		logData.append(mBatteryCycle);
		logData.append(mBatteryMfdDate);
		logData.append(mBatterySerialNumber);
		logData.append(mLengthOfLastCharge);
		logData.append(mTimeSinceLastCharge);
		logData.append(mTimeSinceLastFullCharge);
		logData.append(mEstimatedTimeRemaining);
		// The screen and boot values are fetched fresh on each call, and the brightness and boot
		// count reads each start a shell process.
		logData.append(isScrOn());
		logData.append(getBrightness());
		logData.append(getBootCount());

		return logData.toString();
	}
}
