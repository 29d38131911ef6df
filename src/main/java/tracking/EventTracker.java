package tracking;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import model.RegistInfo;

/**
 * Hands the user (CUID, CNAME) to the push library as its ACTION_UPNS broadcast. The app calls
 * logout when the member is to take pushes (.UPNS_REG_USER: notices agreed or turned on, a new
 * token) and login when the member is dropped (.UPNS_UNREG_USER: notices off, logged out).
 */
public class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void login(Context context, JSONObject data) {
        send(context, ".UPNS_UNREG_USER", data);
    }

    public void logout(Context context, JSONObject data) {
        send(context, ".UPNS_REG_USER", data);
    }

    private void send(Context context, String action, JSONObject data) {
        Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("BUNDLE", action);
        intent.putExtra("regist_push_info", new RegistInfo(data.optString("CUID"), data.optString("CNAME")));
        context.sendBroadcast(intent);
    }
}
