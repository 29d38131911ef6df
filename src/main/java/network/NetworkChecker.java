package network;

import android.content.Context;

/**
 * Whether the device has a connected network.
 */
public class NetworkChecker {
    public NetworkChecker(Context context) {
    }

    public boolean isAvailable(Context context) {
        return context != null && util.PushUtil.isNetworkConnected(context);
    }
}
