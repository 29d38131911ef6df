/*
 * Robolectric tests for the push entry points. An FCM message becomes a notification plus a
 * NotiActivity screen. A new token starts RegistrationIntentService, which stores the device
 * token, registers the push user and sends a local broadcast. MessageArrivedReceiver turns an
 * arrived payload into NotiActivity and ignores intents without payload extras.
 */
package com.talnolix.hmoka.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.talnolix.hmoka.MainActivity;
import com.talnolix.hmoka.NotiActivity;
import com.talnolix.hmoka.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import common.PrefStore;

@RunWith(RobolectricTestRunner.class)
public class FirebasePushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void messageBecomesNotificationAndNotiActivity() {
        Bundle data = new Bundle();
        // The message extra is JSON whose aps.alert supplies the text for both the notification
        // and the screen.
        data.putString("message", "{\"aps\":{\"alert\":\"New exhibition\"}}");
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        ShadowLooper.idleMainLooper();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 1 on the HMOKA channel, and tapping it opens
        // MainActivity.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("HMOKA", n.getChannelId());
        assertEquals("ARTBOOK 알림", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New exhibition", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Besides posting the notification, the service starts NotiActivity with the text in the
        // pushMessage extra.
        Intent noti = shadowOf(app).getNextStartedActivity();
        assertEquals("New exhibition", noti.getStringExtra("pushMessage"));

        NotiActivity screen = Robolectric.buildActivity(NotiActivity.class, noti).setup().get();
        assertEquals("New exhibition", ((android.widget.TextView) screen.findViewById(R.id.noti_message)).getText().toString());
        screen.findViewById(R.id.noti_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void newTokenIsStoredReportedAndAnnounced() {
        // onNewToken only starts the registration service. The test then runs that service's work
        // itself, using the same intent.
        Robolectric.setupService(MyFcmListenerService.class).onNewToken("t");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        int[] complete = {0};
        // The local receiver is registered before the service runs, so the single completion
        // broadcast is counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                complete[0]++;
            }
        }, new IntentFilter("registrationComplete"));
        // onHandleIntent is called directly, so all of the service's work finishes on this thread
        // before the assertions run.
        Robolectric.buildService(RegistrationIntentService.class, start).create().get().onHandleIntent(start);
        ShadowLooper.idleMainLooper();

        // Only the presence of a stored token is checked, not its value.
        assertTrue(new PrefStore(app).getString("PREF_DEVICE_TOKEN", "").length() > 0);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                i.getAction().endsWith(".ACTION_UPNS") && ".UPNS_REG_USER".equals(i.getStringExtra("BUNDLE"))));
        assertEquals(1, complete[0]);
    }

    @Test
    public void arrivedPayloadOpensNotiActivityAndMissingExtrasAreCaught() {
        // The payload is supplied both as a string and as bytes, matching the extras the receiver
        // reads.
        String payload = "{\"aps\":{\"alert\":\"Sale\"},\"mps\":{\"appid\":\"hmoka\"}}";
        MessageArrivedReceiver receiver = new MessageArrivedReceiver();
        receiver.onReceive(app, new Intent(app.getPackageName() + ".GCM_MESSAGE_ARRIVED")
                .putExtra("ORIGINAL_PAYLOAD_STRING", payload).putExtra("ORIGINAL_PAYLOAD_BYTES", payload.getBytes()));
        Intent noti = shadowOf(app).getNextStartedActivity();
        assertEquals(NotiActivity.class.getName(), noti.getComponent().getClassName());
        assertEquals("Sale", noti.getStringExtra("pushMessage"));

        // Arrived intents without payload extras, for both the GCM and the UPNS action, must not
        // escape onReceive or start any screen. The earlier NotiActivity start was already taken
        // off the queue above.
        receiver.onReceive(app, new Intent(app.getPackageName() + ".GCM_MESSAGE_ARRIVED").putExtra("X", 1));
        receiver.onReceive(app, new Intent(app.getPackageName() + ".UPNS_MESSAGE_ARRIVED").putExtra("X", 1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
