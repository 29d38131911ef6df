/*
 * Wraps one private SharedPreferences file, upns_push, with typed get and put helpers, and adds a
 * connectivity check and three connection settings with defaults. Every put uses apply(), so the
 * value is in memory at once and written to disk in the background. A get that follows in the same
 * process therefore already sees the new value.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The push library's preferences, the one store that PushUtils reads too.
 */
public class PushUtil {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("upns_push", Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as an empty string, never null, so callers test isEmpty().
     */
    public static String getString(String key, Context context) {
        return prefs(context).getString(key, "");
    }

    public static String getStringOrDefault(String key, Context context, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getInt(String key, Context context, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(String key, Context context, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(String key, long value, Context context) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, Context context, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Only the active network counts: no active network, or one that is not yet connected, gives
     * false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether, after three failed connects, the UPNS server is asked for another broker. */
    public static boolean isReallocateEnabled(Context context) {
        // Defaults to true when KEY_REALLOCATE was never stored.
        return getBoolean("KEY_REALLOCATE", context, true);
    }

    /** MQTT keep-alive interval, in seconds. */
    public static long getKeepAliveInterval(Context context) {
        // Stored as an int and widened to long; 240 seconds when unset. The wait below works the
        // same way, with 10 seconds as its default.
        return getInt("KEY_KEEP_ALIVE", context, 240);
    }

    /** Seconds to wait for the broker's ping response. */
    public static long getKeepAliveWaitSecs(Context context) {
        return getInt("KEY_KEEP_ALIVE_WAIT", context, 10);
    }
}
