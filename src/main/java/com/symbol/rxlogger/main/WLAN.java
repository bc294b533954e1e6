package com.symbol.rxlogger.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.format.Formatter;

import java.util.List;

public class WLAN extends LogModule {

	public static final String TAG = "WLAN";
	/**
	 * Thresholds are in dBm and compared with strict greater-than, so -55 counts as GOOD and -85
	 * or lower as NOSIGNAL.
	 */
	public static final int MIN_EXCELLENT = -55;
	public static final int MIN_GOOD = -65;
	public static final int MIN_FAIR = -70;
	public static final int MIN_POOR = -85;

	/**
	 * This is static, so all instances share the last Wi-Fi state seen.
	 */
	private static int state = 0;
	private WifiManager wim = null;

	public enum SIGNAL_QUALITY
	{
		NOSIGNAL,
		POOR,
		FAIR,
		GOOD,
		EXCELLENT
	}

	public WLAN(Handler handler, Context context) {
		super(handler, context);
		CSVBuilder header = new CSVBuilder();

		header.append("WiFi Enabled");
		header.append("BSSID");
		header.append("Link Speed[Mbps]");
		header.append("RSSI");
		header.append("Signal Quality");
		header.append("DHCP Server");
		header.append("Netmask");

		setHeader(header.toString());

		wim = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE));

		// Verify WiFi status
		List<WifiConfiguration> l = wim.getConfiguredNetworks();
		// With no configured networks the manager is dropped, and Wi-Fi is reported off until a
		// broadcast restores it.
		if (l != null && !l.isEmpty()) {
			state = wim.getWifiState();
		} else {
			wim = null;
		}

	}

	private BroadcastReceiver mWifiStateChangedReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			state = wifiState;

			// Disabling or disabled drops the manager; any other state reacquires it if it is
			// missing.
			switch(wifiState)
			{
			case WifiManager.WIFI_STATE_DISABLING:
			case WifiManager.WIFI_STATE_DISABLED:
				wim = null;
				break;
			default:
				if (wim == null) { 
					wim = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				}
				break;
			}
		}
	};

	@Override
	public void Init() {
		super.Init();

		// The receiver is registered here and unregistered in DeInit. DeInit without a prior Init
		// makes unregisterReceiver throw.
		getContext().registerReceiver(mWifiStateChangedReceiver, 
				new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}

	@Override
	public void DeInit() {
		super.DeInit();
		getContext().unregisterReceiver(mWifiStateChangedReceiver);
	}

	/**
	 * Get the current ESSID if WLAN is connected
	 * 
	 * @param info
	 * @return ESSID if connected or empty string if not
	 */
	private String GetESSID(WifiInfo info)
	{
		// This is written under the BSSID column as SSID:BSSID.
		return ( info != null ) ? ( info.getSSID() + ":" + info.getBSSID() ) : "";
	}

	/**
	 * Get the current link speed if WLAN is connected
	 * 
	 * @param info
	 * @return link speed if connected or 0 if not
	 */
	private int GetLinkSpeed(WifiInfo info)
	{
		return (info != null) ? info.getLinkSpeed() : 0;
	}

	/**
	 * Get the current signal strength if WLAN is connected
	 * 
	 * @param info
	 * @return signal strength if connected or 0 if not
	 */
	public static int GetSignal(WifiInfo info)
	{
		return (info != null) ? info.getRssi() : 0;
	}

	/**
	 * Get a bucketed value of signal strength. Values are
	 * EXCELLENT, GOOD, FAIR, POOR, or NOSIGNAL
	 * 
	 * @param info
	 * @return bucket value from enum
	 */
	public static int GetSignalQuality(WifiInfo info)
	{
		int signal = GetSignal(info);
		// The ordinal is returned, so the column holds 0 for NOSIGNAL up to 4 for EXCELLENT.
		// Example: -60 gives GOOD, which is 3.
		int signalQuality = SIGNAL_QUALITY.NOSIGNAL.ordinal();

		if(info == null)
			signalQuality = SIGNAL_QUALITY.NOSIGNAL.ordinal();
		else if(signal > MIN_EXCELLENT)
			signalQuality = SIGNAL_QUALITY.EXCELLENT.ordinal();
		else if(signal > MIN_GOOD)
			signalQuality = SIGNAL_QUALITY.GOOD.ordinal();
		else if(signal > MIN_FAIR)
			signalQuality = SIGNAL_QUALITY.FAIR.ordinal();
		else if(signal > MIN_POOR)
			signalQuality = SIGNAL_QUALITY.POOR.ordinal();

		return signalQuality;
	}



	/** 
	 * Get the DHCP server address of the connected wifi network from the DHCP info.
	 * 
	 * @return String DHCP server address
	 */
	private String GetDHCPServerIP() {
		String s = null;

		// This returns null when the manager has been dropped.
		if (wim != null) {
			DhcpInfo d = wim.getDhcpInfo();

			int DHCPSrvAddr;
			if (d != null)
				DHCPSrvAddr = d.serverAddress;
			else
				DHCPSrvAddr = 0;

			// Missing DHCP info formats as 0.0.0.0. The int is printed lowest byte first, so
			// 0x0100A8C0 gives 192.168.0.1.
			s = Formatter.formatIpAddress(DHCPSrvAddr);
		}
		return s;
	}

	private String GetNetmask(){
		String s = null;

		if (wim != null) {
			DhcpInfo d = wim.getDhcpInfo();

			int netmask;
			if (d != null)
				netmask = d.netmask;
			else
				netmask = 0;

			s = Formatter.formatIpAddress(netmask);
		}

		return s;
	}

	@Override
	public String collectData() {
		CSVBuilder logData = new CSVBuilder();
		WifiInfo info = null;

		// info stays null unless Wi-Fi is enabled, so the ESSID, link speed and RSSI columns fall
		// back to empty or 0.
		if(wim != null && wim.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
		{
			logData.append(1);
			info = wim.getConnectionInfo();
		}
		else
			logData.append(0);

		logData.append(GetESSID(info));
		logData.append(GetLinkSpeed(info));
		logData.append(GetSignal(info));
		logData.append(GetSignalQuality(info));
		logData.append(GetDHCPServerIP());
		logData.append(GetNetmask());

		return logData.toString();
	}

}
