package manager;

import android.content.Context;

import java.util.UUID;

/**
 * Readies the push library once: loads its settings and gives the device its id.
 */
public class PushInitializer {
    private static final PushInitializer INSTANCE = new PushInitializer();
    private boolean initialized;

    public static PushInitializer get() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        manager.ConfigManager.getInstance().load(context);
        if (util.PushUtil.getString("DEVICE_ID", context).isEmpty()) {
            util.PushUtil.putString("DEVICE_ID", UUID.randomUUID().toString(), context);
        }
        initialized = true;
    }
}
