/*
 * Maps push-service callbacks onto sendRequest, most with a fixed request code, passing the
 * Context and the given payload through. registerPushService chooses code 1 or 2 by comparing the
 * stored "GCM_PSID" preference with the incoming id. changeUser builds a PushServiceInfo from
 * stored preferences before sending code 3. upPushServiceDate and checkPushService share a date
 * test that compares the stored "0" preference, parsed as an integer, with calendar.getOffsetDate
 * of a negated count preference. onStart and onStop do nothing.
 */
package app.push;

import android.content.Context;

import org.json.JSONObject;

public abstract class PushCallbackBase extends PushHandler {

    /**
     * Log tag shared by every PushLog.info call in this class.
     */
    private static final String logTag = "c";

    @Override
    public void onStart(Context context) {

    }

    @Override
    public void onStop(Context context) {

    }

    @Override
    public void checkRegPushService(Context context, JSONObject jsonObject) {
        // Like the other one-line overrides, this hands its argument unchanged to sendRequest with
        // a fixed request code.
        sendRequest(context, jsonObject, 14);
    }

    @Override
    public void resetBadge(Context context, String str) {
        sendRequest(context, str, 10);
    }

    @Override
    public void registerResetPushService(Context context, common.PushServiceInfo obj) {
        sendRequest(context, obj, 4);
    }

    @Override
    public void registerPushService(Context context, common.PushServiceInfo obj) {
        // The stored id decides the request: empty sends code 1 (logged as REGISTER), equal to the
        // incoming id also sends 1, and any other value sends 2 (logged as UPDATE), with the
        // stored id recorded as the previous one.
        String pushServiceId = util.PushUtils.getStringPref("GCM_PSID", context);
        if (pushServiceId.equals("")) {
            //pushServiceId -값이 없을 때
            //REGISTER
            sendRequest(context, obj, 1);
            common.PushLog.info(logTag, "[registService] REGISTER_PUSHSERVICE 1");
        } else if (pushServiceId.equals(obj.getPushServiceId())) {
            util.CalendarUtil calendar = new util.CalendarUtil();
            // The count and stored date are read and parsed here only to feed the log line below;
            // they do not change which request is sent.
            int chk_time = util.PushUtils.getIntPref("1", context, 1);

            String localUpdatedTime = util.PushUtils.getStringPrefOrDefault("0", context, "0");
            // Integer.parseInt throws NumberFormatException for a non-numeric stored value; the
            // default "0" parses to 0.
            int chk_localUpdatedDue = Integer.parseInt(localUpdatedTime);
            int chk_due = Integer.parseInt(calendar.getOffsetDate(chk_time * -1, ""));

            common.PushLog.info(logTag, "[registService] localUpdateDate:" + localUpdatedTime + ", chkDate:" + chk_due);
            obj.setPreviousPushServiceId(pushServiceId);
            obj.setPushServiceId(obj.getPushServiceId());
            sendRequest(context, obj, 1);
            common.PushLog.info(logTag, "[registService] REGISTER_PUSHSERVICE 6");
        } else {
            //pushServiceId -값이 다를 경우
            //UPDATE
            obj.setPreviousPushServiceId(pushServiceId);
            obj.setPushServiceId(obj.getPushServiceId());
            sendRequest(context, obj, 2);
            common.PushLog.info(logTag, "[registService] UPDATE_PUSHSERVICE 2");
        }
    }

    @Override
    public void unregisterPushService(Context context, common.PushServiceInfo obj) {
        sendRequest(context, obj, 13);
    }

    @Override
    public void checkDownloadConfig(Context context, JSONObject jsonObject) {
        sendRequest(context, jsonObject, 15);
    }


    @Override
    public void reportDeliveredMessages(Context context, common.DeliveredMessageList obj) {
        sendRequest(context, obj, 8);
    }

    @Override
    public void reportSentSms(Context context, common.SmsInfo obj) {
        sendRequest(context, obj, 7);
    }

    @Override
    public void reportReceivedSms(Context context, common.SmsInfo obj) {
        sendRequest(context, obj, 6);
    }

    @Override
    public void changeUser(Context context) {

        // The customer id falls back to "GUEST", the default passed in when no "CUID" value is
        // stored.
        String userID = util.PushUtils.getStringPref("DEVICE_ID", context);
        String customerUserID = util.PushUtils.getStringPrefOrDefault("CUID", context, "GUEST");
        String pushServiceId = util.PushUtils.getStringPref("GCM_PSID", context);

        common.PushServiceInfo object = new common.PushServiceInfo();
        object.setAppId(util.PushUtils.getAppId(context));
        object.setDeviceId(userID);
        object.setPushType("GCM");
        object.setCuid(customerUserID);
        object.setPushServiceId(pushServiceId);

        // Code 3 is sent with a fresh object built only from stored preferences and the app id,
        // not from caller-supplied data.
        sendRequest(context, object, 3);
    }

    @Override
    public void setBadge(Context context, String str) {
        sendRequest(context, str, 11);
    }

    @Override
    public void upPushService(Context context, common.PushServiceInfo obj) {
        sendRequest(context, obj, 5);
    }

    @Override
    public void upPushServiceDate(Context context, common.PushServiceInfo obj) {

        common.PushLog.info(logTag, "##### upPushServiceDate call");

        util.CalendarUtil calendar = new util.CalendarUtil();
        // Preference "1" (default 1) is negated before getOffsetDate, so the offset passed is
        // negative, e.g. -1 for the default.
        int chk_time = util.PushUtils.getIntPref("1", context, 1);

        String check_localUpdatedTime = util.PushUtils.getStringPrefOrDefault("0", context, "0");
        int chk_localUpdatedDue = Integer.parseInt(check_localUpdatedTime);

        int chk_due = Integer.parseInt(calendar.getOffsetDate(chk_time * (-1), ""));
        common.PushLog.info(logTag, "#########" + " checkLocalUpdateDate:" + check_localUpdatedTime + " ::: checkDate:" + chk_due);

        // Code 1 needs a stored value other than "0" that is at or after the cutoff: stored 105
        // against cutoff 100 sends 1, while stored 95 or the unset default "0" sends 0.
        if (!"0".equals(check_localUpdatedTime) && chk_localUpdatedDue >= chk_due) {
            sendRequest(context, obj, 1);
        } else {
            sendRequest(context, obj, 0);
        }

    }

    /**
     * Uses the same test as upPushServiceDate, with the count from preference "2" (default 2).
     * Request 0 is sent once in every case.
     */
    @Override
    public void checkPushService(Context context, common.PushServiceInfo object) {

        util.CalendarUtil calendar = new util.CalendarUtil();
        int chk_time = util.PushUtils.getIntPref("2", context, 2);

        String check_localUpdatedTime = util.PushUtils.getStringPrefOrDefault("0", context, "0");
        int chk_localUpdatedDue = Integer.parseInt(check_localUpdatedTime);
        int chk_due = Integer.parseInt(calendar.getOffsetDate(chk_time * (-1), ""));
        // The branches differ only in the CHECK_ON_PUSHSERVICE log line.
        if ("0".equals(check_localUpdatedTime) || chk_localUpdatedDue < chk_due) {
            sendRequest(context, object, 0);
            common.PushLog.info(logTag, "#### registService ~~! CHECK_ON_PUSHSERVICE");
        } else {
            sendRequest(context, object, 0);
        }
    }
}
