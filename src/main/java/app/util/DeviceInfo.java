package app.util;

import android.os.Build;

public class DeviceInfo {

	/**
	 * The phone's maker and model, e.g. "Google Pixel 8".
	 */
	public static String getDeviceName() {
		// Joined with a single space, with no trimming or change of case.
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
