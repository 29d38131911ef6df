package common;

import android.content.Context;
import android.util.Log;

/**
 * The push library's debug log, switched on by the push settings.
 */
public class DebugLog {
    public static boolean debugEnabled = false;

    public static void setLogging(Context context, String useLogging, boolean debug) {
        debugEnabled = "Y".equals(useLogging) && debug;
    }

    public static void debug(String tag, String msg) {
        if (debugEnabled) Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
