/*
 * Logs cellular data state, network type and signal strength as a CSV row. The constructor stores
 * the telephony manager and a listener in static fields, so the static getters depend on a module
 * having been built, and a later instance replaces earlier ones. Init subscribes the listener to
 * signal-strength updates and DeInit cancels it; between them the listener caches the latest
 * reading that collectData reports.
 */
package com.symbol.rxlogger.main;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class WAN extends LogModule {

	public static final String TAG = "Cellular";
	private static Context  _context = null;
	private static TelephonyManager tm = null;
	private static SignalStrengthListener ssl = null;

	public WAN(Handler handler, Context context) {
		super(handler, context);
		_context = context;

		tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);	
		ssl = new SignalStrengthListener(tm);

		CSVBuilder header = new CSVBuilder();

		header.append("WAN State");
		header.append("WAN Type");
		header.append("Signal Strength");
		setHeader(header.toString());
	}

	@Override
	public void Init() {
		super.Init();

		tm.listen(ssl, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS );  
	}

	@Override
	public void DeInit() {
		super.DeInit();

		tm.listen(ssl, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Query the system to retrieve the connection state as a string
	 * @return WAN as a string
	 */
	public static String getWANState()
	{
		int dataState = tm.getDataState();
		String dataStatus = "";
		// Data states other than the four checked here produce an empty string.
		if (dataState == TelephonyManager.DATA_CONNECTED)
			dataStatus = "connected";
		else if (dataState == TelephonyManager.DATA_DISCONNECTED)
			dataStatus = "disconnected";
		else if (dataState == TelephonyManager.DATA_SUSPENDED)
			dataStatus = "suspended";
		else if (dataState == TelephonyManager.DATA_CONNECTING)
			dataStatus = "connecting";

		return dataStatus;
	}

	/**
	 * Retrieve the network type as a string
	 * @return Network type as a string
	 */
	public static String getNetworkType()
	{
		return getNetworkType(tm.getNetworkType());
	}

	public static int getSignalStrength()
	{
		return ssl.getSigStrength();
	}	

	private static String getNetworkType(int networkID)
	{
		// The network type number is used as an index, so 13 maps to "LTE"; values outside 0 to 15
		// give "Not Found".
		final String[] networkTypes = {"Unknown","GPRS","EDGE","UMTS","CDMA","EVDO_0","EVDO_A","1xRTT",
				"HSDPA","HSUPA","HSPA","IDEN","EVDO_B","LTE","EHRPD","HSPAP"};
		String ret = "Not Found";

		if ((networkID >= 0) && (networkID <=15))
			ret = networkTypes[networkID];
		
		return ret;
	}

	@Override
	public String collectData() {
		CSVBuilder logData = new CSVBuilder();

		logData.append(getWANState());
		logData.append(getNetworkType());
		logData.append(getSignalStrength());

		return logData.toString();
	}

	private class SignalStrengthListener extends PhoneStateListener
	{
		private TelephonyManager _tm = null;
		/**
		 * Stays -1 until the first callback arrives, and keeps its last value while no
		 * subscription is active.
		 */
		private int strength = -1;

		public SignalStrengthListener(TelephonyManager tm)
		{
			_tm = tm;
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
			super.onSignalStrengthsChanged(signalStrength);

			// CDMA phones store dBm and GSM phones the raw GSM strength value, so readings from
			// the two phone types are in different units; any other phone type leaves the previous
			// reading unchanged.
			if(_tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
				strength = signalStrength.getCdmaDbm();				
			else if (_tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
				strength = signalStrength.getGsmSignalStrength();
		}

		public int getSigStrength()
		{
			return strength;
		}
	}
}
