/*
 * Wraps Android Log info and error calls behind the public enabled flag, which any caller can
 * switch off. The untagged variants use the simple class name AppLogger as their tag.
 */
package veltafen.SDK.util;

import android.util.Log;

public class AppLogger {
    private static String tag = AppLogger.class.getSimpleName();
    
    public static boolean enabled = true;

    public static void info(String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }
    public static void infoWithTag(String TAG, String msg) {
        if (enabled) {
            Log.i(TAG, msg);
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
    public static void errorWithTag(String TAG, String msg) {
        if (enabled) {
            Log.e(TAG, msg);
        }
    }


}
