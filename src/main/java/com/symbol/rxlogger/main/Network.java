/*
 * Logs network state: each collectData call produces six CSV columns (IPv4 addresses, gateways and
 * four TrafficStats packet counters) in the header order set by the constructor. A connectivity
 * broadcast receiver, registered in Init and removed in DeInit, posts an event when connectivity
 * appears or is lost. The ConnectivityManager and the last seen NetworkInfo are static, so every
 * instance shares them, and both the receiver and GetCurrentIP update them. /proc/net/route is
 * opened once in the constructor and reread from the start on every gateway lookup.
 */
package com.symbol.rxlogger.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

public class Network extends LogModule {
	
	public static final String TAG = "Network";
	public static final String EVENT_TYPE_NETWORK = "Network";
	
	private static ConnectivityManager conman = null;
	private static NetworkInfo ni = null;
	private RandomAccessFile reader = null;
	
	/**
	 * Posts only on transitions. With no remembered network, a broadcast without the
	 * no-connectivity flag stores the active network and posts its description. With one
	 * remembered, a broadcast carrying the flag posts a loss event and clears it. Other broadcasts
	 * change nothing.
	 */
	private BroadcastReceiver connReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (ni == null){
				
				if(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)){
					ni = conman.getActiveNetworkInfo();
					if(ni == null){
						Log.d(TAG,"getActiveNetworkInfo() returned NULL, it should not have....");
						
					} else {
						postEvent(EVENT_TYPE_NETWORK, ni.toString());
					}
				}
			} else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)){
				postEvent(EVENT_TYPE_NETWORK, "No Network Connectivity");
				ni = null;
			}
	}};
	
	public Network(Handler handler, Context context){
		super(handler, context);
		
		
		CSVBuilder header = new CSVBuilder();
		header.append("IP Address");
		header.append("Gateway");
		header.append("Total TX");
		header.append("Total RX");
		header.append("Total Mobile TX");
		header.append("Total Mobile RX");
		
		setHeader(header.toString());

	
		// The names and states of all networks are only written to the debug log.
		conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		ni= conman.getActiveNetworkInfo();
		NetworkInfo[] nlist = conman.getAllNetworkInfo();
		for (int i = 0, count = nlist.length; i < count; i++){
			Log.d(TAG, nlist[i].getTypeName() + "-" + nlist[i].getState().toString());
		}
		
		// If the route file cannot be opened, reader stays null and gateway lookups return just
		// the DHCP result.
		try {
			reader = new RandomAccessFile("/proc/net/route", "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void Init(){
		super.Init();
		this.getContext().registerReceiver(connReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	/**
	 * Must follow Init, because unregisterReceiver throws IllegalArgumentException for a receiver
	 * that is not registered.
	 */
	public void DeInit(){
		super.DeInit();
		this.getContext().unregisterReceiver(connReceiver);
	}
	
	/**
	 * Returns "No active network" only when no network is active. Otherwise it joins every
	 * non-loopback IPv4 address on every interface with ';'. An exception while listing ends the
	 * scan and returns whatever was found so far.
	 */
	public String GetCurrentIP(){
		
		String sAddr = "";
		Boolean found = false;
		
		if(ni == null){
			ni = conman.getActiveNetworkInfo();
			if(ni == null){
				return ("No active network");
			}
		}
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						final boolean isIPv4 = InetAddressUtils.isIPv4Address(addr.getHostAddress());					
						if (isIPv4)	{
							if(found){
								sAddr += ";";
							}
							sAddr += addr.getHostAddress().toUpperCase(Locale.ENGLISH);
							found = true;
						}
					}
				}
			}
		}catch (Exception e) {}
			
		return sAddr;
				
	}
		
	/**
	 * Starts from the Wi-Fi DHCP gateway, then appends each distinct non-zero gateway in the route
	 * file, separated by ';'. The found string keeps the hex forms already used, so several routes
	 * through one gateway are reported once.
	 */
	public String GetCurrentGateway(){
		String gateway = "";
		try{
			WifiManager wim= (WifiManager) this.getContext().getSystemService(Context.WIFI_SERVICE);
			int gw = 0;
			String found = "";
			
			if(wim != null){
				DhcpInfo d = wim.getDhcpInfo();
				
				if (d != null){
					gw = d.gateway;
				}
				if (0 != gw)
				{
					// same hex form as the gateway column of /proc/net/route
					found = String.format(Locale.ENGLISH, "%08X", gw) + " ";
					gateway = Formatter.formatIpAddress(gw);
				}
			}
			
			if (reader == null) {
				return gateway;
			}
			// Rewinds the file opened in the constructor, because each call reads it to the end.
			reader.seek(0);
			// skip the column header line
			reader.readLine();
			String temp;
			String load;
			String data[];
			
			boolean more = true;
			
			
			while(more){
				load = reader.readLine();
				more = (null != load);
				temp = "";
				
				if (!more)
				{
					return gateway;
				}
				
				data = load.split("\t");
				
				// Lines with fewer than three tab-separated fields, or with an all-zero gateway
				// column, are skipped.
				if((2 < data.length)
						&& (0 != data[2].compareTo("00000000"))
						&& (-1 == found.indexOf(data[2]))){
					// Hex pairs are read last pair first, so AABBCCDD yields DD.CC.BB.AA with each
					// pair converted to decimal; for example, C0 becomes 192.
					try{
						// gateway is stored as little-endian hex
						temp = Integer.parseInt(data[2].substring(6, 8), 16) + "." + 
								Integer.parseInt(data[2].substring(4, 6), 16) + "." + 
								Integer.parseInt(data[2].substring(2, 4), 16) + "." + 
								Integer.parseInt(data[2].substring(0, 2), 16); 
						// found is also non-empty after a DHCP gateway, so the first route gateway
						// then gets a ';' before it.
						if(0 != found.length()){
							gateway += ";";
						}
						
						gateway += temp;
						found += data[2] + " ";
					}catch (NumberFormatException e){
						Log.e(TAG, "Error formating data from string", e);
					}
				}
			}	
			
			
			
		}catch (IOException e){
			Log.e(TAG, "Error trying to read data from /proc/net/route", e);
		}
		
		return gateway;
					
	}
	
	public static int GetPingRTT(String address){
		return 0;
	}
	
	/**
	 * These four counters return packet counts, not bytes, as reported by TrafficStats.
	 */
	public static long getTotalTX()
	{
		return TrafficStats.getTotalTxPackets();
	}
	
	public static long getTotalRX()
	{
		return TrafficStats.getTotalRxPackets();
	}
	
	public static long getMobileTX()
	{
		return TrafficStats.getMobileTxPackets();
	}
	
	public static long getMobileRX()
	{
		return TrafficStats.getMobileRxPackets();
	}
	/**
	 * Appends the values in exactly the header order from the constructor.
	 */
	@Override
	public String collectData(){
		
		//ip address
		//gateway
		//total tx
		//total rx
		//mobile tx
		//mobile rx
		
		
		CSVBuilder logData = new CSVBuilder();
		
		logData.append(GetCurrentIP());
		logData.append(GetCurrentGateway());
		logData.append(getTotalTX());
		logData.append(getTotalRX());
		logData.append(getMobileTX());
		logData.append(getMobileRX());

		return logData.toString();
	}
}
