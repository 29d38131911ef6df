/*
 * Drives the push library's ACTION_UPNS receiver with broadcasts whose BUNDLE extra names the
 * operation. Each test runs against a fresh UpnsStack, which provides the context, an in-process
 * UpnsServer and an MQTT broker. stack.completed waits for the completion broadcast with a given
 * suffix and returns it, after which tests inspect the server's device and message records.
 * Registration comes first in most tests, because it stores the UPNS_PSID that identifies the
 * device on the server.
 */
package m.client.push.library.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.PrefStore;
import model.MessageInfo;
import model.RegistInfo;
import model.SendMessageInfo;
import popup.LoginHelper;
import testing.UpnsStack;
import upns.UpnsServer;
import util.PushUtil;

@RunWith(RobolectricTestRunner.class)
public class UpnsActionReceiverTest {
    private UpnsStack stack;
    private Context context;

    @Before
    public void start() throws Exception {
        // A new stack per test, closed afterwards, keeps server state and broker connections from
        // carrying over between tests.
        stack = new UpnsStack();
        context = stack.context;
    }

    @After
    public void stop() throws Exception {
        stack.close();
    }

    private void action(String bundle, String extra, Serializable info) {
        // The action is limited to this package. The optional BUNDLE picks the operation, and an
        // optional extra carries its argument as a serializable object or a JSON string.
        Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS").setPackage(context.getPackageName());
        if (bundle != null) intent.putExtra("BUNDLE", bundle);
        if (extra != null) intent.putExtra(extra, info);
        context.sendBroadcast(intent);
    }

    /**
     * Registers the service and the user together, requires RESULT_CODE=200 and then finds the
     * server's device record under the PSID that registration stored.
     */
    private UpnsServer.Device register(String cuid) throws Exception {
        action(".UPNS_REG_SERVICE_AND_USER", "regist_push_info", new RegistInfo(cuid, "Kim"));
        assertTrue(stack.completed(".REG_SERVICE_AND_USER").getStringExtra("RESULT").contains("RESULT_CODE=200"));
        return stack.server.devices.get(PushUtil.getString("UPNS_PSID", context));
    }

    @Test
    public void registerRoundTripEndsInCompletedBroadcast() throws Exception {
        UpnsServer.Device device = register("kim");
        assertEquals("kim", device.cuid);
        assertEquals(PushUtil.getString("DEVICE_ID", context), device.deviceId);

        action(".UPNS_IS_REGISTERED_SERVICE", null, null);
        assertTrue(stack.completed(".IS_REGISTERED_SERVICE").getStringExtra("RESULT").contains("RESULT_CODE=200"));
        // The badge number sent as JSON is stored on the device record.
        action(".UPNS_INITBADGENO", "badge_info", "{\"BADGE_NO\":3}");
        stack.completed(".INITBADGENO");
        assertEquals(3, device.badge);
        action(".UPNS_APPALIVE", "app_alive_info", "{}");
        // Alive updates complete under a suffix without a leading dot, so the wait uses that exact
        // text.
        stack.completed("UPNS_APPALIVE_UPDATE");
        // Unregistering the push service removes the only device from the server.
        action(".UPNS_UNREG_PUSHSERVICE", null, null);
        stack.completed(".UNREG_PUSHSERVICE");
        assertTrue(stack.server.devices.isEmpty());
    }

    @Test
    public void sentMessageReachesTheReceiversTopicAndGroups() throws Exception {
        register("lee");
        String psid = PushUtil.getString("UPNS_PSID", context);
        BlockingQueue<String> arrived = new ArrayBlockingQueue<>(4);
        // A separate MQTT client subscribes to the device's PSID topic at QoS 1 to see what the
        // server delivers.
        MqttClient receiver = new MqttClient(stack.brokerUrl, "test-receiver", new MemoryPersistence());
        receiver.connect();
        receiver.subscribe(psid, 1, (topic, message) -> arrived.add(new String(message.getPayload(), StandardCharsets.UTF_8)));

        action(".UPNS_SEND_MESSAGE", "send_msg_info", new SendMessageInfo("lee", "Opening tonight"));
        stack.completed(".SEND_MESSAGE");
        // A message sent to the user lee arrives on the PSID topic. poll waits up to five seconds
        // for it.
        assertEquals("Opening tonight", new JSONObject(arrived.poll(5, TimeUnit.SECONDS)).getJSONObject("aps").getString("alert"));

        // After the device joins the members group, a message sent to that group arrives on the
        // same subscription.
        action(".UPNS_REG_GROUP", "group_info", "{\"GROUP_NAME\":\"members\"}");
        stack.completed(".REG_GROUP");
        action(".UPNS_SEND_MESSAGE", "send_msg_info", new SendMessageInfo("members", "For members"));
        stack.completed(".SEND_MESSAGE");
        assertEquals("For members", new JSONObject(arrived.poll(5, TimeUnit.SECONDS)).getJSONObject("aps").getString("alert"));
        receiver.disconnect();
        receiver.close();
    }

    @Test
    public void receiveConfirmWithStatusOneAcksInsteadOfAskingTheServer() throws Exception {
        register("park");
        UpnsServer.Message message = new UpnsServer.Message();
        stack.server.messages.put("m1", message);
        // A receive confirm with status "1" leaves received false. Only the read confirm sent
        // after it is awaited, and that confirm marks the message read.
        action(".UPNS_RECEIVE_CONFIRM", "receive_msg_info", new MessageInfo("m1", "1"));
        action(".UPNS_READ_CONFIRM", "read_msg_info", new MessageInfo("m1", "1"));
        stack.completed(".READ_CONFIRM");
        assertTrue(message.read);
        assertFalse(message.received);

        // A status "2" receive confirm completes and marks the message received.
        action(".UPNS_RECEIVE_CONFIRM", "receive_msg_info", new MessageInfo("m1", "2"));
        stack.completed(".RECEIVE_CONFIRM");
        assertTrue(message.received);
    }

    /** The app's reportLogout hands the member on for pushes; reportLogin drops them. */
    @Test
    public void loginHelperReportsTheUserToTheServer() throws Exception {
        UpnsServer.Device device = register("guest");
        new PrefStore(context).putString("PREF_COOKIE_ID", "choi");
        new PrefStore(context).putString("PREF_COOKIE_NAME", "Choi");
        // reportLogout registers the member as "MOKA_" plus the stored cookie id, along with the
        // stored name.
        new LoginHelper(context, null).reportLogout();
        stack.completed(".REG_USER");
        assertEquals("MOKA_choi", device.cuid);
        assertEquals("Choi", device.cname);

        // reportLogin unregisters the user, leaving the device's cuid empty.
        new LoginHelper(context, null).reportLogin();
        stack.completed(".UNREG_USER");
        assertEquals("", device.cuid);

        // Recorded broadcasts are cleared before a bare .UPNS_REG_USER request, which carries no
        // regist_push_info extra yet must still report RESULT_CODE=200.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        action(".UPNS_REG_USER", null, null);
        assertTrue(stack.completed(".REG_USER").getStringExtra("RESULT").contains("RESULT_CODE=200"));
    }

    @Test
    public void subscribeClearsTheStopFlag() throws Exception {
        PushUtil.putBoolean("UPNS_STOP", true, context);
        action(".UPNS_SUBSCRIBE", null, null);
        // Waits for any ACTION_UPNS intent to be seen, then reads the flag with a default of true,
        // so false means the subscription stored false.
        stack.await(i -> i.getAction().endsWith(".ACTION_UPNS"));
        assertFalse(PushUtil.getBoolean("UPNS_STOP", context, true));
    }
}
