package common;

import android.content.Context;
import android.util.Log;

/**
 * The push library's tagged log; debug lines follow the DebugLog switch.
 */
public class PushLog {
    public static void setLogging(Context context, String useLogging, boolean debug) {
        DebugLog.setLogging(context, useLogging, debug);
    }

    public static void debug(String tag, String msg) {
        DebugLog.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
