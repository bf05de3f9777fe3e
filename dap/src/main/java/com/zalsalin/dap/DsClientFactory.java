package com.zalsalin.dap;

import android.content.Context;
import android.util.Log;

/**
 * Creates and initializes DsClient
 */
public final class DsClientFactory {

	private static final String TAG = "DsClientFactory";

	private DsClientFactory() {}

	/**
	 * Initializes DS Client
	 */
	public static IDsClient createDsClient(Context context, DsClientEventListener listener)
	{
		IDsClient client = null;
		// Probe order decides the wrapper: the first class found wins. Returns null when none of
		// the four classes loads.
		if (load("com.zalsalin.api.DsFocus"))
		{
			client = new DsClient20Wrapper(context, listener);
		}
		else if (load("android.dolby.DsClient"))
		{
			client = new DsClient13Wrapper(context, listener);
		}
		else if (load("android.media.dolby.DolbySurroundClient"))
		{
			client = new DsClient07Wrapper(context, listener);
		}
		else if (load("android.media.dolby.DsClient"))
		{
			client = new DsClient10Wrapper(context, listener);
		}
		return client;
	}

	/**
	 * Checks if DS Client is available
	 */
	@SuppressWarnings("unused")
	public static boolean isDsClientAvailable() {
		if (load("com.zalsalin.api.DsFocus"))
			return true;
		else if (load("android.dolby.DsClient"))
			return true;
		else if (load("android.media.dolby.DolbySurroundClient"))
			return true;
		else if (load("android.media.dolby.DsClient"))
			return true;
		else
			return false;
	}

	private static boolean load(String className) {
		try {
			Class.forName(className);
			Log.i(TAG, "DsClient is " + className);
			return true;
		}
		catch (Throwable e) {
			DLog.d(TAG, "Exception finding '" + className + "' : " + e.getMessage());
			return false;
		}
	}
};
