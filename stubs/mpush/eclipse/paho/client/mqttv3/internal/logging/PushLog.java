// Adapter for the repackaged Eclipse Paho client's log switches: Paho logs through
// java.util.logging, so the switches set the level of its "org.eclipse.paho" logger.
package mpush.eclipse.paho.client.mqttv3.internal.logging;

import android.content.Context;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PushLog {
    private static final Logger PAHO = Logger.getLogger("org.eclipse.paho");

    public static void setDebugOn(boolean on) {
        PAHO.setLevel(on ? Level.FINE : Level.WARNING);
    }

    public static void setUseLogging(String useLogging, Context context) {
        if (!"Y".equals(useLogging)) {
            PAHO.setLevel(Level.OFF);
        }
    }
}
