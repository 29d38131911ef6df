// Adapter for the repackaged Eclipse Paho client: Paho's options, plus the keep-alive wait that
// the repackaged client took (Paho waits for a ping response within its own keep-alive).
package mpush.eclipse.paho.client.mqttv3;

public class MqttConnectOptions extends org.eclipse.paho.client.mqttv3.MqttConnectOptions {
    private int keepAliveWaitSecs;

    public void setKeepAliveWaitSecs(int keepAliveWaitSecs) {
        this.keepAliveWaitSecs = keepAliveWaitSecs;
    }
}
