// Adapter for the repackaged Eclipse Paho client: Paho's exception with its reason code.
package mpush.eclipse.paho.client.mqttv3;

public class MqttException extends org.eclipse.paho.client.mqttv3.MqttException {
    public MqttException(org.eclipse.paho.client.mqttv3.MqttException cause) {
        super(cause.getReasonCode(), cause);
    }
}
