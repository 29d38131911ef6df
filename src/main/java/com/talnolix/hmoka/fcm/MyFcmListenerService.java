/*
 * Firebase messaging service. onMessageReceived keeps the message data and posts a job to the
 * handler. That job pulls the alert text from the "message" entry with a regex and shows it.
 * showNotification posts a system notification that opens MainActivity, and it also starts
 * NotiActivity directly. onNewToken starts RegistrationIntentService, as a foreground service on
 * API 26 and above; that service's onCreate then calls startForeground.
 */
package com.talnolix.hmoka.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.talnolix.hmoka.MainActivity;
import com.talnolix.hmoka.NotiActivity;
import com.talnolix.hmoka.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import popup.LoginHelper;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Holds the latest message's data and is replaced by every message.
     */
    private Map messageData;
    /**
     * Bound to the looper of the thread that constructs the service, which for a service is the
     * main thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        this.messageData = message.getData();
        // The posted Runnable keeps this message's data, as a later message replaces the field.
        final Map data = getMessageData();

        handler.post(new Runnable() {
            @Override
            public void run() {
                LoginHelper mLoginHelper = new LoginHelper(getApplicationContext(), null);

                // The pattern matches "alert":"..." and its group holds the characters up to the
                // next double quote; for example {"aps":{"alert":"Hi"}} yields Hi.
                String msg = mLoginHelper.extractCookie("\"alert\":\"([^\"]+)\"", data.get("message").toString());
                showNotification(msg);
            }
        });
    }

    //디바이스토큰 수신
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Intent intent = new Intent(this, RegistrationIntentService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above, a service started this way must call startForeground soon;
            // RegistrationIntentService does so in onCreate.
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void showNotification(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_ONE_SHOT, the pending intent can be sent only once.
        // CLEAR_TOP brings an existing MainActivity forward and drops the activities above it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the same "HMOKA" channel id that RegistrationIntentService creates, so both
            // post on one channel.
            NotificationChannel notificationChannel = new NotificationChannel("HMOKA", "ARTBOOK", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("ARTBOOK");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.YELLOW);
            // Pattern: wait 0 ms, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(this, "HMOKA");
        } else {
            // Builds without a channel, for versions below API 26.
            notificationBuilder = new NotificationCompat.Builder(this);
        }
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("ARTBOOK 알림")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);


        // The fixed id 1 makes each new notification replace the previous one.
        notificationManager.notify(1, notificationBuilder.build());

        //알림탭에서로 이동, 플레그세팅
        Intent i = new Intent(this, NotiActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NotiActivity opens right away with the same text, in addition to the notification.
        i.putExtra("pushMessage", message);
        startActivity(i);
    }

    /**
     * Read right after the field is set, so the posted Runnable captures this message's map.
     */
    private Map getMessageData() {
        return messageData;
    }
}
