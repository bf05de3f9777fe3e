package com.zalsalin.dap;

import android.util.Log;

/**
 * Debug log of the library: forwards to android.util.Log.d.
 */
class DLog {
	/**
	 * Every debug line of the library goes through here, so changing this one call changes all of
	 * them.
	 */
	static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
