package app.push;

import android.content.Context;

import java.util.HashMap;

/**
 * The UPNS connection's requests: the server's config for this device (its broker address) and,
 * on reallocation, the broker to reconnect to.
 */
public abstract class ServerTask extends ResultTask {

    public void requestServerConfig(Context context) {
        post(context, "/serverConfig", new HashMap<>());
    }

    public void requestReconnectInfo(Context context) {
        post(context, "/reconnectInfo", new HashMap<>());
    }
}
