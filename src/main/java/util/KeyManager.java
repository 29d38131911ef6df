/*
 * Reads the Base64 text stored under PUBLIC_KEY in PushUtil's preferences and decodes it to a
 * UTF-8 string. getInstance builds a new instance on every call, and that instance holds the given
 * context.
 */
package util;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The payload key that the UPNS server hands out (PUBLIC_KEY, kept Base64-encoded).
 */
public class KeyManager {
    private final Context context;

    private KeyManager(Context context) {
        this.context = context;
    }

    public static KeyManager getInstance(Context context) {
        return new KeyManager(context);
    }

    /**
     * Returns an empty string when no key has been stored, because PushUtil.getString defaults to
     * an empty string.
     */
    public String getStoredKey() {
        return PushUtil.getString("PUBLIC_KEY", context);
    }

    public String decode(String stored) {
        return new String(Base64.decode(stored, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
