/*
 * Sets out, as abstract methods, the push operations that a caller's handler must implement. Each
 * takes the Context, and most also take a JSON object, a string or one of the common package's
 * serializable records. No method here has a body, so every behaviour comes from the subclass.
 */
package app.push;

import android.content.Context;

import org.json.JSONObject;

/**
 * A caller's push handler: each push library call becomes sendRequest with its request code,
 * which the caller's own handler carries out.
 */
public abstract class PushHandler {
    public abstract void onStart(Context context);

    public abstract void onStop(Context context);

    public abstract void checkRegPushService(Context context, JSONObject jsonObject);

    public abstract void resetBadge(Context context, String str);

    /**
     * Like the five other registration methods below, this one takes a PushServiceInfo that
     * carries both the current and the previous push service id.
     */
    public abstract void registerResetPushService(Context context, common.PushServiceInfo obj);

    public abstract void registerPushService(Context context, common.PushServiceInfo obj);

    public abstract void unregisterPushService(Context context, common.PushServiceInfo obj);

    public abstract void checkDownloadConfig(Context context, JSONObject jsonObject);

    /**
     * The list holds message ids as strings. It is serializable, so it can be put into an Intent
     * or Bundle extra.
     */
    public abstract void reportDeliveredMessages(Context context, common.DeliveredMessageList obj);

    public abstract void reportSentSms(Context context, common.SmsInfo obj);

    public abstract void reportReceivedSms(Context context, common.SmsInfo obj);

    public abstract void changeUser(Context context);

    public abstract void setBadge(Context context, String str);

    public abstract void upPushService(Context context, common.PushServiceInfo obj);

    public abstract void upPushServiceDate(Context context, common.PushServiceInfo obj);

    public abstract void checkPushService(Context context, common.PushServiceInfo object);

    /**
     * The info parameter is untyped, so the implementation must branch on the request code to know
     * what type info holds.
     */
    public abstract void sendRequest(Context context, Object info, int code);
}
