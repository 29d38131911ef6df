/*
 * Keeps the Context given at construction and uses it both to schedule the reconnect and to send
 * the broadcast. Delivery receipts for sent messages are not acted on.
 */
package callback;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

import mpush.eclipse.paho.client.mqttv3.MqttCallback;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * The UPNS connection's MQTT callback: a message on the PSID topic becomes the app's
 * <package>.UPNS_MESSAGE_ARRIVED broadcast; a lost connection schedules the reconnect.
 */
public class PushCallback implements MqttCallback {
    private final Context context;

    public PushCallback(Context context) {
        this.context = context;
    }

    @Override
    public void connectionLost(Throwable cause) {
        common.PushLogger.info("connection lost: " + cause);
        // The reconnect is only scheduled here; UpnsService decides when it runs.
        app.push.UpnsService.getInstance().scheduleReconnect(context);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        Intent intent = new Intent();
        // The payload bytes are decoded as UTF-8. The topic goes out as PSID, and the numeric MQTT
        // message id goes out as text.
        intent.putExtra("JSON", new String(message.getPayload(), StandardCharsets.UTF_8));
        intent.putExtra("PSID", topic);
        intent.putExtra("MESSAGE_ID", String.valueOf(message.getId()));
        util.PushUtils.sendPushBroadcast(context, ".UPNS_MESSAGE_ARRIVED", intent);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
