package com.symbol.rxlogger.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.symbol.rxlogger.plugininterface.RxLoggerPluginInterface;

public abstract class LogModule {
	public static final String TAG = "LogModule";
	private Handler mHandler = null;
	private Context mContext = null;
	private String mHeader = "";

	public LogModule(Handler eh, Context con){
		mHandler = eh;
		mContext = con;
	}
	
	/** DO NOT ADD LONG RUNNING TASKS HERE */
	public void Init(){};
	
	/** DO NOT ADD LONG RUNNING TASKS HERE */
	public void DeInit(){};

	/**
	 * Subclasses return the data this module logs.
	 */
	public abstract String collectData();
	
	public void postEvent(String type, String details)
	{
		if (mHandler != null)
		{	
			// Create the message:
		    Message msg = Message.obtain();
			Bundle b = new Bundle();
			// Commas become "|" so each value stays a single CSV field. type and details must be
			// non-null.
			String sType = type.replace(",", "|");			// Strip any CSV delimiters
			String sDetails = details.replace(",", "|");	// Strip any CSV delimiters
			
			b.putString(RxLoggerPluginInterface.RX_LOGGER_EVENT_TYPE_KEY,  sType);
			b.putString(RxLoggerPluginInterface.RX_LOGGER_EVENT_DETAILS_KEY, sDetails);
			// Receivers read what 1 together with the EVENT_TYPE and EVENT_DETAILS keys. Without a
			// handler the event is dropped.
			msg.what = MonitorTask.PUSH_EVENT;
			msg.setData(b);

			// Now send it:
			mHandler.sendMessage(msg);
		}
	}
	
	public Context getContext()
	{
		return mContext;
	}
	
	public void setHeader (String headerString)
	{
		mHeader = headerString;
	}
	
	public String getHeader()
	{
		return mHeader;
	}

}
