package common;

import android.content.Context;
import android.util.Log;

/**
 * The push library's log: tagged lines, and the UPNS actions' lines under their own tag. Debug and
 * verbose lines follow the DebugLog switch.
 */
public class PushLog {
    private static final String TAG = "UpnsAction";

    public static void setLogging(Context context, String useLogging, boolean debug) {
        DebugLog.setLogging(context, useLogging, debug);
    }

    public static void debug(String tag, String msg) {
        DebugLog.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String msg) {
        DebugLog.debug(TAG, msg);
    }

    public static void verbose(String msg) {
        DebugLog.debug(TAG, msg);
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
