// Adapter for the push library's repackaged Eclipse Paho client (no registry serves it): hands on
// to the served org.eclipse.paho.client.mqttv3 asynchronous client, waiting for each action.
package mpush.eclipse.paho.client.mqttv3;

import mpush.eclipse.paho.client.mqttv3.internal.MemoryPersistence;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;

public class MqttClient {
    private final MqttAsyncClient client;

    public MqttClient(String serverURI, String clientId, MemoryPersistence persistence) throws MqttException {
        this(serverURI, clientId, persistence, false);
    }

    /** With manualAck, an arrived message is acknowledged only through pubAck. */
    public MqttClient(String serverURI, String clientId, MemoryPersistence persistence, boolean manualAck) throws MqttException {
        try {
            client = new MqttAsyncClient(serverURI, clientId, persistence);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
        client.setManualAcks(manualAck);
    }

    public void setCallback(MqttCallback callback) {
        client.setCallback(callback);
    }

    public void connect(MqttConnectOptions options) throws MqttException {
        try {
            client.connect(options).waitForCompletion(options.getConnectionTimeout() * 1000L);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void subscribe(String topic, int qos) throws MqttException {
        try {
            client.subscribe(topic, qos).waitForCompletion();
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    /** Wakes the connection by sending a ping to the broker. */
    public void sendNotifyAll() throws MqttException {
        try {
            client.checkPing(null, null);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    /** Acknowledges a message that arrived under manual acks. */
    public void pubAck(String messageId) throws MqttException {
        try {
            client.messageArrivedComplete(Integer.parseInt(messageId), 1);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    public void disconnect(long quiesceTimeout) throws MqttException {
        try {
            client.disconnect(quiesceTimeout).waitForCompletion();
            client.close();
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }
}
