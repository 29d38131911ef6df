// Adapter for the repackaged Eclipse Paho client: Paho's in-memory persistence.
package mpush.eclipse.paho.client.mqttv3.internal;

public class MemoryPersistence extends org.eclipse.paho.client.mqttv3.persist.MemoryPersistence {
}
