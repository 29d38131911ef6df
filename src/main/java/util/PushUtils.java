/*
 * Adds push-message helpers on top of PushUtil's preferences: pass-through getters, a JSON string
 * read that tolerates null, the app id, and two bounded seqno histories used to detect repeats.
 * Each history is one comma-joined string under its own key. seqnos parses that string and
 * remember rewrites it. The helpers also send broadcasts limited to this package and start a
 * registration update through a ResultTask that only logs its result.
 */
package util;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Push message helpers over PushUtil's preferences.
 */
public class PushUtils {
    /**
     * Cap on each history. Adding a 51st seqno drops the oldest one, so a seqno older than the
     * last 50 counts as new again.
     */
    private static final int KEPT_SEQNOS = 50;

    public static String getStringPref(String key, Context context) {
        return PushUtil.getString(key, context);
    }

    public static String getStringPrefOrDefault(String key, Context context, String defValue) {
        return PushUtil.getStringOrDefault(key, context, defValue);
    }

    public static int getIntPref(String key, Context context, int defValue) {
        return PushUtil.getInt(key, context, defValue);
    }

    public static boolean getBooleanPref(String key, Context context, boolean defValue) {
        return PushUtil.getBoolean(key, context, defValue);
    }

    /**
     * isNull is true both for a missing key and for a JSON null, so either case, like a null json,
     * gives defValue.
     */
    public static String optString(JSONObject json, String key, String defValue) {
        return json == null || json.isNull(key) ? defValue : json.optString(key, defValue);
    }

    public static String getAppId(Context context) {
        return PushUtil.getStringOrDefault("APP_ID", context, context.getPackageName());
    }

    /**
     * This only checks the history; the caller must call saveMessageSeq to record the seqno.
     */
    public static boolean isDuplicateMessage(Context context, String seqno) {
        return seqnos("MESSAGE_SEQNOS", context).contains(seqno);
    }

    public static void saveMessageSeq(Context context, String seqno) {
        remember("MESSAGE_SEQNOS", seqno, context);
    }

    /** True for a doze dummy's seqno seen before; a new one is remembered. */
    public static boolean isDummyAlreadyReceived(Context context, String seqno) {
        if (seqnos("DUMMY_SEQNOS", context).contains(seqno)) {
            return true;
        }
        remember("DUMMY_SEQNOS", seqno, context);
        return false;
    }

    /**
     * An empty stored string splits into one empty element, which is skipped, so a fresh history
     * is an empty set.
     */
    private static Set<String> seqnos(String key, Context context) {
        Set<String> seen = new LinkedHashSet<>();
        for (String s : PushUtil.getString(key, context).split(",")) {
            if (!s.isEmpty()) seen.add(s);
        }
        return seen;
    }

    /**
     * LinkedHashSet keeps insertion order, so iterator().next() is the oldest entry. Re-adding a
     * seqno that is already present keeps its old place. For example, with 50 stored, a new seqno
     * makes 51 and the first one stored is removed.
     */
    private static void remember(String key, String seqno, Context context) {
        Set<String> seen = seqnos(key, context);
        seen.add(seqno);
        while (seen.size() > KEPT_SEQNOS) seen.remove(seen.iterator().next());
        PushUtil.putString(key, String.join(",", seen), context);
    }

    /** Sends the intent as the app's own <package><action> broadcast. */
    public static void sendPushBroadcast(Context context, String action, Intent intent) {
        // The action is prefixed with the package name and setPackage limits delivery to this
        // app's own receivers.
        intent.setAction(context.getPackageName() + action);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Updates this device's registration at the UPNS server with its current token. */
    public static void updateRegistration(Context context) {
        // The anonymous ResultTask only logs the server's result map, so a failed update is not
        // reported to the caller.
        new app.push.ResultTask() {
            @Override
            public void onResult(java.util.Map<String, String> result) {
                common.PushLog.info("updateRegistration", result.toString());
            }
        }.updateRegistration(context);
    }
}
