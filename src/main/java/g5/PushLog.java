package g5;

import android.util.Log;

/**
 * The UPNS action log; debug and verbose lines follow the DebugLog switch.
 */
public class PushLog {
    private static final String TAG = "UpnsAction";

    public static void debug(String msg) {
        common.DebugLog.debug(TAG, msg);
    }

    public static void verbose(String msg) {
        common.DebugLog.debug(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void print(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(Exception e) {
        Log.e(TAG, "action failed", e);
    }
}
