/*
 * Reads the push settings once, from an already parsed JSON object, into final fields, and gives
 * each missing key a default.
 */
package common;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The push settings (assets/push_config.json).
 */
public class PushConfig implements Serializable {
    private final String apiType;
    private final String receiveConfirmType;
    private final String restartInterval;
    private final boolean logEnabled;

    public PushConfig(JSONObject json) {
        apiType = json.optString("API_TYPE", "UPNS");
        receiveConfirmType = json.optString("RECEIVE_CONFIRM_TYPE", "auto");
        // The interval is kept as text, so callers must parse it; nothing here checks that it is a
        // number.
        restartInterval = json.optString("RESTART_INTERVAL", "60");
        // Only the exact string Y turns logging on; y, true or a missing key leave it off.
        logEnabled = "Y".equals(json.optString("LOG_ENABLED"));
    }

    public String getApiType() {
        return apiType;
    }

    public String getReceiveConfirmType() {
        return receiveConfirmType;
    }

    public String getRestartInterval() {
        return restartInterval;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }
}
