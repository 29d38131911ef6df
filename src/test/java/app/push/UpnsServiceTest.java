/*
 * Runs UpnsService end to end against UpnsStack's server and broker under Robolectric. Registering
 * through ResultTask stores a PSID, and starting PushForegroundService with a PushConfig opens the
 * MQTT connection. Messages sent through ResultTask must then come back as UPNS_MESSAGE_ARRIVED
 * broadcasts. Each test builds a fresh stack in start(). stop() closes the connection before the
 * stack because mqttClient and clientId are static fields that outlive a test.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import model.MessageInfo;
import model.RegistInfo;
import model.SendMessageInfo;
import testing.UpnsStack;
import util.PushUtil;

@RunWith(RobolectricTestRunner.class)
public class UpnsServiceTest {
    private UpnsStack stack;
    private Context context;

    private final ResultTask task = new ResultTask() {
        @Override
        public void onResult(Map<String, String> result) {
        }
    };

    @Before
    public void start() throws Exception {
        stack = new UpnsStack();
        context = stack.context;
    }

    @After
    public void stop() throws Exception {
        UpnsService.stopConnection();
        stack.close();
    }

    /**
     * Each round sleeps 20 ms and advances the looper 100 ms, for up to 150 rounds. The assert
     * then fails the test when the condition is never met, instead of hanging.
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * mqttClient is checked for null first because the GCM case below expects no client to exist
     * at all.
     */
    private static boolean connected() {
        return UpnsService.mqttClient != null && UpnsService.mqttClient.isConnected();
    }

    /**
     * API_TYPE chooses UPNS or GCM and RECEIVE_CONFIRM_TYPE chooses auto or manual. The intent
     * goes through create() and startCommand as the system would deliver it.
     */
    private void startService(String apiType, String confirmType) throws Exception {
        Intent intent = new Intent(context, PushForegroundService.class).setAction(".RESTART_PUSHSERVICE")
                .putExtra("push_config_info", new common.PushConfig(new JSONObject()
                        .put("API_TYPE", apiType).put("RECEIVE_CONFIRM_TYPE", confirmType)));
        Robolectric.buildService(PushForegroundService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Registration must have stored UPNS_PSID before the service starts. The closing 4 s of looper
     * time runs delayed tasks posted after connecting.
     */
    private void registerAndConnect(String cuid, String confirmType) throws Exception {
        task.registerServiceAndUser(context, new RegistInfo(cuid, "Kim"));
        until(() -> !PushUtil.getString("UPNS_PSID", context).isEmpty());
        startService("UPNS", confirmType);
        until(UpnsServiceTest::connected);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    }

    private Intent arrived(String text) throws InterruptedException {
        return stack.await(i -> i.getAction().endsWith(".UPNS_MESSAGE_ARRIVED") && i.getStringExtra("JSON").contains(text));
    }

    @Test
    public void startConnectsOnThePsidAndMessagesArrive() throws Exception {
        registerAndConnect("kim", "auto");
        // The MQTT client id must equal the stored PSID, and the broker URL handed out by the
        // server must be stored under UPNS_SERVER_URL.
        assertEquals(PushUtil.getString("UPNS_PSID", context), UpnsService.clientId);
        assertEquals(stack.brokerUrl, PushUtil.getString("UPNS_SERVER_URL", context));

        task.sendMessage(context, new SendMessageInfo("kim", "New works"));
        Intent message = arrived("New works");
        assertEquals(UpnsService.clientId, message.getStringExtra("PSID"));

        // After the connection is dropped, a connectivity-change broadcast alone must bring it
        // back.
        UpnsService.stopConnection();
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        until(UpnsServiceTest::connected);
    }

    @Test
    public void unknownDeviceIsRegisteredAgainAndGcmDoesNotConnect() throws Exception {
        // The server does not know this PSID, so the service must register the stored CUID and
        // device again instead of staying connected.
        PushUtil.putString("UPNS_PSID", "PSgone", context);
        PushUtil.putString("CUID", "han", context);
        PushUtil.putString("DEVICE_ID", "d7", context);
        startService("UPNS", "auto");
        until(() -> stack.server.devices.values().stream().anyMatch(d -> d.cuid.equals("han")));
        assertTrue(UpnsService.mqttClient == null || !UpnsService.mqttClient.isConnected());

        // With API_TYPE GCM no MQTT client may be created, even after 4 s of looper time.
        startService("GCM", "auto");
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(UpnsService.mqttClient);
    }

    @Test
    public void manualConfirmAcksOnlyThroughReceiveConfirm() throws Exception {
        registerAndConnect("yun", "manual");
        task.sendMessage(context, new SendMessageInfo("yun", "First"));
        Intent first = arrived("First");
        // In manual mode the app acknowledges a message with an ACTION_UPNS broadcast whose BUNDLE
        // is .UPNS_RECEIVE_CONFIRM and whose MessageInfo holds the arrived MESSAGE_ID.
        context.sendBroadcast(new Intent(context.getPackageName() + ".ACTION_UPNS").setPackage(context.getPackageName())
                .putExtra("BUNDLE", ".UPNS_RECEIVE_CONFIRM")
                .putExtra("receive_msg_info", new MessageInfo(first.getStringExtra("MESSAGE_ID"), "1")));
        ShadowLooper.idleMainLooper();

        // The reconnect below would redeliver First if the acknowledgement had not reached the
        // broker.
        UpnsService.stopConnection();
        UpnsService.getInstance().reconnect(context);
        until(UpnsServiceTest::connected);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        task.sendMessage(context, new SendMessageInfo("yun", "Second"));
        arrived("Second");
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // Counts across every broadcast recorded in the test, so exactly one First arrival means
        // no redelivery after the reconnect.
        long firsts = org.robolectric.Shadows.shadowOf((android.app.Application) context).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith(".UPNS_MESSAGE_ARRIVED") && i.getStringExtra("JSON").contains("First")).count();
        assertEquals(1, firsts);
    }

    @Test
    public void lostBrokerSchedulesTheNextRetryStepAndConfigChangeReconnects() throws Exception {
        registerAndConnect("seo", "auto");
        // CHANGED_PSID must reconnect, after which the stored retryInterval is expected at its
        // first step.
        UpnsService.getInstance().onConfigChanged(context, "CHANGED_PSID", null);
        until(UpnsServiceTest::connected);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        assertEquals(common.PushConstants.retryIntervalFirst, PushUtil.getLong("retryInterval", context, 0));
        // Losing the broker must advance retryInterval to the second step. cancelReconnect then
        // stops further attempts so they do not run on into later tests.
        stack.stopBroker();
        until(() -> PushUtil.getLong("retryInterval", context, 0) == common.PushConstants.retryIntervalSecond);
        UpnsService.getInstance().cancelReconnect(context);
    }

    @Test
    public void threeFailedConnectsReallocateToTheServersBroker() throws Exception {
        registerAndConnect("oh", "auto");
        UpnsService.stopConnection();
        // No broker is expected at this loopback address, so each RETRY connect fails. After more
        // than three failures the service must ask the server again, which stores the stack's
        // broker URL.
        PushUtil.putString("UPNS_SERVER_URL", "tcp://127.0.0.1:9", context);
        for (int i = 0; i < 4; i++) {
            UpnsService.getInstance().onConfigChanged(context, "RETRY", null);
            Thread.sleep(300);
        }
        // 25 s of looper time lets the delayed retries and the reallocation request run.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        until(() -> stack.brokerUrl.equals(PushUtil.getString("UPNS_SERVER_URL", context)));
    }
}
