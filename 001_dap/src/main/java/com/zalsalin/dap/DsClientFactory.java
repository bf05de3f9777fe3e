package com.zalsalin.dap;

import android.content.Context;
import android.util.Log;

/**
 * Chooses a wrapper by checking which DS client class is present on the platform.
 */
public class DsClientFactory {
    
	private static final String TAG = "DsClientFactory";    
    
	public static IDsClient createDsClient(Context con, DSJavaPlugin plugin) {
		IDsClient client = null;
        
		// check what type exists
        if (load("android.dolby.DsClient"))
            client =  new DsClient13Wrapper(con,plugin);
        else if (load("android.media.dolby.DolbySurroundClient"))
            client = new DsClient07Wrapper(con,plugin);
        else if (load("android.media.dolby.DsClient"))
            client = new DsClient10Wrapper(con,plugin);

		// Null when none of the classes exists; callers must check for it.
		return client;
	}

	/**
	 * Checks the same classes as createDsClient, so true here means createDsClient returns a
	 * wrapper.
	 */
	public static boolean isDsClientAvailable() {
     
		// check what type exists
        if (load("android.dolby.DsClient"))
            return true;
        else if (load("android.media.dolby.DolbySurroundClient"))
            return true;
        else if (load("android.media.dolby.DsClient"))
            return true;
		return false;
	}
    
	/**
	 * Only a missing class counts as unavailable; any other error while loading is not caught
	 * here.
	 */
	static private boolean load(String path) {
        try {
            Class.forName(path);
            Log.i(TAG,"DsClient is: " + path);
            return true;
        }
        catch (ClassNotFoundException e) {
        }
		return false;
	}
}
