package common;

import android.util.Log;

/**
 * The FCM relay's log; trace lines follow the DebugLog switch.
 */
public class Logger {
    private static final String TAG = "UPNS_FCM";

    public static void trace(String msg) {
        DebugLog.debug(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
