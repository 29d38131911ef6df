package manager;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Loads the push settings shipped with the app (assets/push_config.json). The UPNS server's
 * address (UPNS_HTTP_URL) is kept as a setting of the device unless one is already set there.
 */
public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();
    private common.PushConfig config;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public synchronized void load(Context context) {
        try (InputStream in = context.getAssets().open("push_config.json")) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            config = new common.PushConfig(json);
            if (util.PushUtil.getString("UPNS_HTTP_URL", context).isEmpty()) {
                util.PushUtil.putString("UPNS_HTTP_URL", json.getString("UPNS_HTTP_URL"), context);
            }
        } catch (Exception e) {
            common.PushLogger.error(common.PushLogger.getStackTrace(e));
        }
    }

    public synchronized common.PushConfig getConfig(Context context) {
        if (config == null) {
            load(context);
        }
        return config;
    }
}
