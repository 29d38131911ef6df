/*
 * Writes debug and info logs under one fixed tag only when AppConfig.DEBUG is set, and prefixes
 * each message with the caller's tag and source line.
 */
package popup;

import android.util.Log;

import config.AppConfig;

public class Logger {

    public static void debug(String tag, String str) {
        if (AppConfig.DEBUG) {
            Log.d("[HD_DPMT]", String.format("[%1$s] %2$s", tag, addLineNumber(str)));
        }
    }

    /**
     * Reads a fixed stack depth, so it reports the caller's line only when it is called straight
     * from debug or info.
     */
    private static String addLineNumber(String str) {

        StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
        return "(L:" + stElements[4].getLineNumber() + ") " + str;
    }

    public static void info(String tag, String str) {
        if (AppConfig.DEBUG) {
            Log.i("[HD_DPMT]", String.format("[%1$s] %2$s", tag, addLineNumber(str)));
        }
    }

}
