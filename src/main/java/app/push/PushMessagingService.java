/*
 * Receives FCM data messages and turns them into an in-app broadcast or a reconnect.
 * onMessageReceived logs the message, treats an empty "message" field as a doze dummy and passes
 * the text with its collapse key to handleIncomingPayload, which works on the main thread. A dummy
 * sets two alarms, takes a wake lock and restarts PushForegroundService, then spaces wake-lock
 * changes with delayed Handler posts. A real payload is deduplicated, decrypted for enc "PBK" or
 * "PVK", and broadcast. onNewToken re-registers and onTaskRemoved restarts this service.
 */
package app.push;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import m.client.push.library.receiver.UpnsActionReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessagingService extends FirebaseMessagingService {
    /**
     * Sets an alarm clock 500 ms ahead that broadcasts to UpnsActionReceiver; alarm clocks are
     * delivered even in Doze. Below API 23 nothing is scheduled, and any exception is swallowed so
     * the dummy handling carries on.
     */
    static void scheduleWakeAlarm(Context context) {
        AlarmManager alarmMgr;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(context, UpnsActionReceiver.class);
                // Request code 0 is shared with scheduleExactAlarm, but that intent also sets an
                // action, so Intent.filterEquals keeps the two pending intents apart.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

                AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 500, null);
                alarmMgr.setAlarmClock(alarmClockInfo, alarmIntent);
            }
        } catch (Exception e) {
        }
    }

    private void restartService() {
        // With the dummy-reconnect preference set, the pending reconnect is cancelled and the
        // restart runs 100 ms later, skipped when UpnsService already reports foreground;
        // otherwise the service restarts at once with no foreground check.
        if (util.PushUtils.getBooleanPref("KEY_IS_DUMMY_RECONNECT", getApplicationContext(), false)) {
            UpnsService.getInstance().cancelReconnect(getApplicationContext());
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!UpnsService.getInstance().isForeground()) {

                        Intent intent = new Intent(PushMessagingService.this, PushForegroundService.class);
                        intent.setAction(".RESTART_PUSHSERVICE");

                        // startForegroundService is used because from API 26 a background app may
                        // not start a service with startService.
                        ContextCompat.startForegroundService(PushMessagingService.this, intent);

                        // The wake lock taken here is turned off again by the delayed
                        // updateWakeLock(false) posts in handleIncomingPayload.
                        UpnsService.getInstance().updateWakeLock(true, PushMessagingService.this);
                    }
                }
            }, 100);
        } else {
            Intent intent = new Intent(this, PushForegroundService.class);
            intent.setAction(".RESTART_PUSHSERVICE");

            ContextCompat.startForegroundService(this, intent);

            UpnsService.getInstance().updateWakeLock(true, this);
        }

    }

    /**
     * seqno is the message's collapse key and serves as the dedupe key for both dummy and real
     * payloads.
     */
    private void handleIncomingPayload(String payload, String seqno) {
        common.PushLog.debug("notificatoin", payload);

        // Everything runs on the main looper because onMessageReceived is not called on the main
        // thread, and the new Handler() calls below need a looper on the current thread.
        Handler mainLooper = new Handler(Looper.getMainLooper());

        mainLooper.post(new Runnable() {
            @Override
            public void run() {
                try {

                    if (TextUtils.isEmpty(payload)) {
                        common.PushLog.info("GCMIntentService", "JsonString::: " + payload);
                        return;
                    }

                    if (payload.contains("DOZ_DUMMY")) {
                        // A dummy whose key was already seen is dropped before any alarm or wake
                        // lock is touched.
                        if (util.PushUtils.isDummyAlreadyReceived(getApplicationContext(), seqno)) {
                            common.Logger.info("UPNS is already received ");
                            return;
                        }
                        common.PushLog.info("GCM IntentService", "[IntentService] DOZ_DUMMY received.");
                        // These steps run in order, and a throw only skips the rest of this block:
                        // the delayed posts below are still scheduled.
                        try {
                            scheduleWakeAlarm(PushMessagingService.this.getApplicationContext());
                            scheduleExactAlarm();
                            UpnsService.getInstance().updateWakeLock(true, PushMessagingService.this);
                            restartService();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        // After 100 ms the doze notification with tag ".DOZE_DUMMY_STRING" and id
                        // 0 is cancelled; when KEY_IS_DOZEMODE_DELAY_CONNECTION is true, its
                        // default, the runnable then waits 3000 ms before logging.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                common.PushLog.debug("GCM IntentService", "[IntentService] doze.");
                                NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(".DOZE_DUMMY_STRING", 0);

                                common.PushLog.info("GCM IntentService", "[IntentService] DOZE NOTIFICATION CANCEL");


                                boolean doze_delay = util.PushUtils.getBooleanPref("KEY_IS_DOZEMODE_DELAY_CONNECTION", getApplicationContext(), true);
                                common.Logger.info("doze delay :" + doze_delay);
                                if (doze_delay) {
                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                common.PushLog.info("GCM IntentService", "[IntentService] DOZE MODE GCM Received :: [UPNSCallback] connectionLost:: UPNSService Reconnect");
                            }
                        },100);

                        // Wake-lock timeline: at 5 s the lock is cycled off and on, and 15 s after
                        // that it is released, so it ends about 20 s after the dummy arrived.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                UpnsService.getInstance().updateWakeLock(false, PushMessagingService.this);
                                UpnsService.getInstance().updateWakeLock(true, PushMessagingService.this);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        UpnsService.getInstance().updateWakeLock(false, PushMessagingService.this);
                                    }
                                }, 15000);
                            }
                        }, 5000);

                        // Dummy payloads stop here and are never parsed or broadcast.
                        return;
                    } else {
                        // Real payloads are dropped when the key is reported as a duplicate;
                        // otherwise the key is saved before the payload is parsed.
                        if (util.PushUtils.isDuplicateMessage(getApplicationContext(), seqno)) {
                            common.PushLog.info("fcm multi push", "============== multiple fcm message seqno [ "+seqno+"] exception =============");
                            return;
                        }
                        util.PushUtils.saveMessageSeq(getApplicationContext(), seqno);
                    }

                    // A payload that is not valid JSON throws JSONException here, which the outer
                    // catch prints, so nothing is broadcast.
                    JSONObject jsonObject = new JSONObject(payload);
                    JSONObject jsonAps = jsonObject.optJSONObject("aps");
                    JSONObject jsonMps = jsonObject.optJSONObject("mps");
                    util.PushUtils.optString(jsonMps, "appid", "");


                    String packageName = PushMessagingService.this.getApplicationContext().getPackageName();
                    // The broadcast action is the app's package name followed by
                    // ".GCM_MESSAGE_ARRIVED".
                    final String PUSH_ARRIVED_STRING = packageName + ".GCM_MESSAGE_ARRIVED";

                    Intent intent = new Intent(PUSH_ARRIVED_STRING);
                    String enc_type = util.PushUtils.optString(jsonMps, "enc", "");

                    // "PBK" decrypts with the key-manager key, "PVK" with the stored GCM_PSID, and
                    // any other enc value leaves alert and ext as received.
                    if (enc_type.equals("PBK")) {
                        String alert = util.PushUtils.optString(jsonAps, "alert", "");
                        String ext = util.PushUtils.optString(jsonMps, "ext", "");
                        // Key from the key manager, doubled when it is 16 characters long
                        String passwd = "";
                        try {
                            util.KeyManager keyManager = util.KeyManager.getInstance(PushMessagingService.this.getApplicationContext());
                            passwd = keyManager.decode(keyManager.getStoredKey());
                            if(passwd.length() == 16)
                                passwd = passwd + passwd;

                        } catch(Exception e) {}

                        try {
                            // The two fields are decrypted in separate try blocks, so a failure
                            // leaves that field encrypted without stopping the other; on success
                            // aps is stored back as a JSON string, not a nested object.
                            String newAlert = new String(crypto.CryptoUtil.decrypt(alert, passwd));
                            jsonAps.put("alert", newAlert);
                            jsonObject.put("aps", jsonAps.toString());
                            common.Logger.trace(newAlert);
                        } catch (Exception e) {
                            common.Logger.error("[IntentService] alert decrypt error");
                        }

                        try {
                            String newExt = new String(crypto.CryptoUtil.decrypt(ext, passwd));
                            jsonMps.put("ext", newExt);
                            jsonObject.put("mps", jsonMps.toString());
                            common.Logger.trace(newExt);
                        } catch (Exception e) {
                            common.Logger.error("[IntentService] ext decrypt error");
                        }
                    } else if (enc_type.equals("PVK")) {
                        String alert = util.PushUtils.optString(jsonAps, "alert", "");
                        String ext = util.PushUtils.optString(jsonMps, "ext", "");
                        String psid = util.PushUtils.getStringPref("GCM_PSID", PushMessagingService.this.getApplicationContext());
                        try {
                            // Same per-field handling as the PBK branch, with the stored push
                            // service id as the key.
                            String newAlert = new String(crypto.CryptoUtil.decrypt(alert, psid));
                            jsonAps.put("alert", newAlert);
                            jsonObject.put("aps", jsonAps.toString());
                            common.Logger.trace(newAlert);
                        } catch (Exception e) {
                            common.Logger.error("[IntentService] alert decrypt error");
                        }

                        try {
                            String newExt = new String(crypto.CryptoUtil.decrypt(ext, psid));
                            jsonMps.put("ext", newExt);
                            jsonObject.put("mps", jsonMps.toString());
                            common.Logger.trace(newExt);

                        } catch (Exception e) {
                            common.Logger.error("[IntentService] ext decrypt error");
                        }
                    }

                    // Receivers get the possibly decrypted JSON, the current PSID, and the raw
                    // payload both as text and as bytes in the platform default charset.
                    intent.putExtra("JSON", jsonObject.toString());
                    intent.putExtra("PSID", util.PushUtils.getStringPref("GCM_PSID", PushMessagingService.this.getApplicationContext()));
                    intent.putExtra("ORIGINAL_PAYLOAD_STRING", payload);
                    intent.putExtra("ORIGINAL_PAYLOAD_BYTES", payload.getBytes());
                    // With KEY_USE_SCREEN_LOCK true, its default, a wake lock is held for 15 s
                    // around the broadcast.
                    if (util.PushUtils.getBooleanPref("KEY_USE_SCREEN_LOCK", getApplicationContext(), true)) {
                        UpnsService.getInstance().updateWakeLock(true, getApplicationContext());
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                UpnsService.getInstance().updateWakeLock(false, PushMessagingService.this);
                            }
                        }, 15000);
                    }
                    util.PushUtils.sendPushBroadcast(getApplicationContext(), ".GCM_MESSAGE_ARRIVED", intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void scheduleExactAlarm() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent dialogIntent = new Intent(this, UpnsActionReceiver.class);
                dialogIntent.setAction(this.getApplicationContext().getPackageName() + ".ACTION_UPNS");
                dialogIntent.putExtra("BUNDLE", ".ALARM_ON");
                // FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces its extras
                // instead of making another.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                final long when = 2000;
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // setExactAndAllowWhileIdle with RTC_WAKEUP fires 2000 ms from now and wakes the
                // device even in Doze.
                mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + when, pendingIntent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        common.Logger.error(" app is kill");
        // setComponent retargets rootIntent in place and returns it, so this service is restarted
        // with the intent of the removed task.
        Intent i = rootIntent.setComponent(new ComponentName(getPackageName(), PushMessagingService.class.getName()));
        startService(i);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // A config with logging enabled turns PushLog on; a null config or disabled logging leaves
        // the current setting untouched.
        common.PushConfig config = manager.ConfigManager.getInstance().getConfig(this);
        if (config != null) {
            if (config.isLogEnabled()) {
                common.PushLog.setLogging(this, "Y", true);
            }
        }

        if (remoteMessage != null) {
            // Logging is wrapped so that a failure there only logs an error and the message is
            // still processed.
            try {
                common.PushLog.debug("onMessageReceived", "data : " + remoteMessage.getData().toString());
                common.PushLog.debug("onMessageReceived", "collapsekey : " + remoteMessage.getCollapseKey());
                common.PushLog.debug("onMessageReceived", "from : " + remoteMessage.getFrom());
                common.PushLog.debug("onMessageReceived", "messageid : " + remoteMessage.getMessageId());
                common.PushLog.debug("onMessageReceived", "msg type : " + remoteMessage.getMessageType());
                common.PushLog.debug("onMessageReceived", "getTo : " + remoteMessage.getTo());
                common.PushLog.debug("onMessageReceived", "sentTime : " + remoteMessage.getSentTime());
                common.PushLog.debug("onMessageReceived", " Ttl : " + remoteMessage.getTtl());

            } catch (Exception e) {
                common.Logger.error("messsge is null");
            }

            String str = remoteMessage.getData().get("message");
            try {
                // An empty message becomes "DOZ_DUMMY", so a data message without a "message"
                // field is handled as a doze dummy; JSON parsing here only serves indented
                // logging, and a non-JSON message is logged raw and still passed on.
                if (TextUtils.isEmpty(str) || str.contains("DOZ_DUMMY")) {
                    if(TextUtils.isEmpty(str)) str = "DOZ_DUMMY";
                    else common.PushLog.debug("onMessageReceived", str);
                } else {
                    JSONObject jsonObject = new JSONObject(str);
                    common.PushLog.debug("onMessageReceived", jsonObject.toString(1));
                }
            } catch (JSONException e) {
                common.PushLog.debug("onMessageReceived", (TextUtils.isEmpty(str)?"data is null" : str));
            }

            if(!TextUtils.isEmpty(str)) {
                String seqno = "0";
                // If getCollapseKey() throws, seqno stays "0" and all such messages share one dedupe key.
                try {
                    seqno = remoteMessage.getCollapseKey();
                } catch(Exception e) {}

                handleIncomingPayload(str, seqno);
            }
        }

    }

    @Override
    public void onMessageSent(String msgId) {
        common.PushLog.debug("GCMIntentService", "Upstream message sent. Id=" + msgId);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // A refreshed token triggers re-registration through PushUtils.updateRegistration.
        util.PushUtils.updateRegistration(getApplicationContext());
    }
}
