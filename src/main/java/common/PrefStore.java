package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences. Screens construct it in field initializers, before they have a base
 * context, so the preferences are opened when first used.
 */
public class PrefStore {
    private static final String NAME = "hmoka_prefs";

    private final Context context;
    private SharedPreferences prefs;

    public PrefStore(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        if (prefs == null) {
            prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
