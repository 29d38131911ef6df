// Adapter for the repackaged Eclipse Paho client: its callback is Paho's.
package mpush.eclipse.paho.client.mqttv3;

public interface MqttCallback extends org.eclipse.paho.client.mqttv3.MqttCallback {
}
