/*
 * Writes every line under one fixed tag. Debug and verbose lines depend on DebugLog's flag, while
 * info, warn and error are always written.
 */
package common;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The push library's untagged log; debug and verbose lines follow the DebugLog switch.
 */
public class PushLogger {
    private static final String TAG = "UPNS";

    public static void debug(String msg) {
        DebugLog.debug(TAG, msg);
    }

    public static void verbose(String msg) {
        if (DebugLog.debugEnabled) Log.v(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static String getStackTrace(Throwable e) {
        StringWriter out = new StringWriter();
        // Renders the full trace, causes included, into a string so it can be passed to
        // error(String).
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
