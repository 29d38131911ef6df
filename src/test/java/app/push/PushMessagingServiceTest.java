/*
 * Feeds RemoteMessages into PushMessagingService under Robolectric and checks the results:
 * GCM_MESSAGE_ARRIVED broadcasts to the app, the started NotiActivity, alarms and service restarts
 * for doze dummies, and a new token reaching the UPNS server. receive() puts the text under
 * message and the seqno under collapse_key, then runs the main looper so work the service posts is
 * done before asserting. encrypt() builds the ciphertext the service is expected to undo.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.talnolix.hmoka.NotiActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import testing.UpnsStack;
import util.PushUtil;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PushMessagingService service = Robolectric.setupService(PushMessagingService.class);

    /**
     * Repeating a seqno, as 41 does below, is how the tests drive the service's duplicate check.
     */
    private void receive(String message, String seqno) {
        Bundle data = new Bundle();
        data.putString("message", message);
        data.putString("collapse_key", seqno);
        service.onMessageReceived(new RemoteMessage(data));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns every matching broadcast recorded so far in the test, so the count grows across
     * receive() calls.
     */
    private List<Intent> arrived() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals(app.getPackageName() + ".GCM_MESSAGE_ARRIVED")).collect(Collectors.toList());
    }

    /**
     * AES in CBC mode with PKCS5 padding. The key's UTF-8 bytes are zero-padded or cut to 32
     * bytes, and their first 16 bytes serve as the IV; a 16-character key, for example, gives its
     * 16 bytes followed by 16 zeros. The result is Base64 without line breaks.
     */
    private static String encrypt(String text, String key) throws Exception {
        byte[] k = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 32);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(Arrays.copyOf(k, 16)));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @Test
    public void payloadIsRelayedToTheAppOncePerSeqno() {
        // aps.alert becomes the notification text, as pushMessage below shows. mps carries appid
        // and ext.
        String payload = "{\"aps\":{\"alert\":\"Auction soon\"},\"mps\":{\"appid\":\"hmoka\",\"ext\":\"x\"}}";
        // The same payload is sent twice under seqno 41, and only one arrival broadcast may
        // result.
        receive(payload, "41");
        receive(payload, "41");
        List<Intent> arrived = arrived();
        assertEquals(1, arrived.size());
        // The raw payload comes through unchanged as both a string extra and a byte-array extra.
        assertEquals(payload, arrived.get(0).getStringExtra("ORIGINAL_PAYLOAD_STRING"));
        assertEquals(payload, new String(arrived.get(0).getByteArrayExtra("ORIGINAL_PAYLOAD_BYTES")));
        Intent noti = shadowOf(app).getNextStartedActivity();
        assertEquals(NotiActivity.class.getName(), noti.getComponent().getClassName());
        assertEquals("Auction soon", noti.getStringExtra("pushMessage"));

        // A payload without mps is still relayed under a new seqno, making two arrivals in total.
        receive("{\"aps\":{\"alert\":\"No mps\"}}", "42");
        assertEquals(2, arrived().size());
    }

    @Test
    public void encryptedFieldsAreDecryptedWithTheirKeys() throws Exception {
        // PUBLIC_KEY is stored Base64-encoded. The alert below is encrypted with that key's text
        // written twice, and the service is expected to decrypt it with the stored key.
        PushUtil.putString("PUBLIC_KEY", Base64.encodeToString("0123456789abcdef".getBytes(), Base64.NO_WRAP), app);
        String key = "0123456789abcdef0123456789abcdef";
        // With enc set to PBK, aps.alert must come back decrypted. ext, encrypted under an
        // unrelated key, must come back exactly as sent.
        receive("{\"aps\":{\"alert\":\"" + encrypt("Secret show", key) + "\"},\"mps\":{\"appid\":\"h\",\"enc\":\"PBK\",\"ext\":\""
                + encrypt("room 3", "wrong key") + "\"}}", "1");
        JSONObject json = new JSONObject(arrived().get(0).getStringExtra("JSON"));
        assertEquals("Secret show", new JSONObject(json.getString("aps")).getString("alert"));
        assertEquals(encrypt("room 3", "wrong key"), json.getJSONObject("mps").getString("ext"));

        // With enc set to PVK, ext is encrypted with the stored GCM_PSID as its key and is
        // expected back as plain text.
        PushUtil.putString("GCM_PSID", "PS42", app);
        receive("{\"aps\":{\"alert\":\"a\"},\"mps\":{\"appid\":\"h\",\"enc\":\"PVK\",\"ext\":\"" + encrypt("hall B", "PS42") + "\"}}", "2");
        json = new JSONObject(arrived().get(1).getStringExtra("JSON"));
        assertEquals("hall B", new JSONObject(json.getString("mps")).getString("ext"));
    }

    @Test
    public void dozeDummyWakesAndRestartsThePushServiceOnce() {
        // An empty message is expected to count as a doze dummy: it must schedule an alarm and
        // start PushForegroundService with .RESTART_PUSHSERVICE.
        receive("", "9");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(PushForegroundService.class.getName(), restart.getComponent().getClassName());
        assertEquals(".RESTART_PUSHSERVICE", restart.getAction());

        // A second dummy with the same seqno 9 must start nothing. Neither dummy may produce an
        // arrival broadcast.
        receive("DOZ_DUMMY", "9");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, arrived().size());
    }

    @Test
    public void newTokenUpdatesTheRegistrationAtTheServer() throws Exception {
        // UpnsStack provides the server whose devices map is checked, and try-with-resources
        // closes it even if an assert fails.
        try (UpnsStack stack = new UpnsStack()) {
            new ResultTask() {
                @Override
                public void onResult(java.util.Map<String, String> result) {
                }
            }.registerPush(app, null);
            // Polls up to 100 times 50 ms, about 5 s, for the PSID that registration stores. The
            // main looper runs each round so the posted result is delivered.
            for (int i = 0; i < 100 && PushUtil.getString("UPNS_PSID", app).isEmpty(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            // The server is expected to hold the token FirebaseMessaging reports, not the "t"
            // passed here, so that token is read back for comparison.
            service.onNewToken("t");
            String token = com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult();
            // Polls about 5 s for the first registered device to show that token. The assert that
            // follows fails the test if it never arrives.
            for (int i = 0; i < 100 && !token.equals(stack.server.devices.values().iterator().next().token); i++) {
                Thread.sleep(50);
            }
            assertEquals(token, stack.server.devices.values().iterator().next().token);
        }
    }
}
