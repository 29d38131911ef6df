/*
 * Each public action builds its body as a map and passes it to post. Post adds the app id, device
 * id and PSID, plus the saved CUID when the body has none, then sends the body through
 * HttpTask.exchange on a shared pool. The answer's top-level fields become the string map given to
 * onResult, and the settings are written before onResult runs. Some actions save or clear the CUID
 * first so that later requests pick it up. One instance can run several posts, and each post
 * answers on its own.
 */
package app.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import model.MessageInfo;
import model.RegistInfo;
import model.SendMessageInfo;

/**
 * One request to the UPNS server (its address is the push settings' UPNS_HTTP_URL): the info is
 * posted as JSON off the main thread and the server's answer reaches onResult on the main thread.
 * A failed request answers RESULT_CODE -1. The PSID, broker address and key that an answer
 * carries are kept as the library's settings.
 */
public abstract class ResultTask {
    /**
     * A cached pool starts a new thread when none is idle, so requests run side by side instead of
     * queueing.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * These answer keys are written to the library's settings; every other key only reaches
     * onResult.
     */
    private static final String[] KEPT = {"UPNS_PSID", "UPNS_SERVER_URL", "PUBLIC_KEY"};

    /**
     * Called once per post. If a failure comes midway, the map can hold fields copied before it
     * next to RESULT_CODE.
     */
    public abstract void onResult(Map<String, String> result);

    public void checkRegistered(Context context, RegistInfo info) {
        // A null info gives an empty body, so post sends the saved CUID instead.
        post(context, "/isRegistered", user(info));
    }

    public void registerPush(Context context, RegistInfo info) {
        post(context, "/registerService", user(info));
    }

    /** Unregisters this device's push service. */
    public void execute(Context context) {
        // The body is empty, so post supplies APP_ID, DEVICE_ID, PSID and the saved CUID.
        post(context, "/unregisterService", new HashMap<>());
    }

    public void registerServiceAndUser(Context context, RegistInfo info) {
        // The user is saved before posting, so later requests that carry no CUID of their own pick
        // up this user.
        keepUser(context, info);
        post(context, "/registerServiceAndUser", user(info));
    }

    public void registerUser(Context context, RegistInfo info) {
        keepUser(context, info);
        post(context, "/registerUser", user(info));
    }

    public void unregisterUser(Context context, RegistInfo info) {
        // After this clear, requests without their own CUID send the cleared value. This request
        // still sends info's CUID when info is non-null.
        util.PushUtil.putString("CUID", "", context);
        post(context, "/unregisterUser", user(info));
    }

    public void sendMessage(Context context, SendMessageInfo info) {
        Map<String, Object> body = new HashMap<>();
        body.put("RECEIVER", info.getReceiver());
        body.put("MESSAGE", info.getMessage());
        post(context, "/sendMessage", body);
    }

    public void confirmRead(Context context, MessageInfo info) {
        post(context, "/readConfirm", message(info));
    }

    public void confirmReceive(Context context, MessageInfo info) {
        post(context, "/receiveConfirm", message(info));
    }

    public void registerGroup(Context context, String groupInfo) {
        post(context, "/registerGroup", group(groupInfo));
    }

    public void unregisterGroup(Context context, String groupInfo) {
        post(context, "/unregisterGroup", group(groupInfo));
    }

    public void initBadgeNo(Context context, JSONObject badgeInfo) {
        // toMap copies only top-level keys; a null badgeInfo posts just the fields that post adds.
        post(context, "/initBadgeNo", toMap(badgeInfo));
    }

    public void appAlive(Context context, JSONObject appAliveInfo) {
        post(context, "/appAlive", toMap(appAliveInfo));
    }

    /** Hands this device's current FCM token to the server. */
    public void updateRegistration(Context context) {
        Map<String, Object> body = new HashMap<>();
        // getResult reads the token task at once, so the task must already be complete; otherwise
        // getResult throws on the calling thread.
        body.put("TOKEN", FirebaseMessaging.getInstance().getToken().getResult());
        post(context, "/updateRegistration", body);
    }

    private static void keepUser(Context context, RegistInfo info) {
        // A null info leaves the saved user as it was.
        if (info == null) {
            return;
        }
        util.PushUtil.putString("CUID", info.getCuid(), context);
        util.PushUtil.putString("CNAME", info.getCname(), context);
    }

    private static Map<String, Object> user(RegistInfo info) {
        Map<String, Object> body = new HashMap<>();
        if (info != null) {
            body.put("CUID", info.getCuid());
            body.put("CNAME", info.getCname());
        }
        return body;
    }

    private static Map<String, Object> message(MessageInfo info) {
        Map<String, Object> body = new HashMap<>();
        // Unlike user, message needs a non-null info.
        body.put("MESSAGE_ID", info.getMessageId());
        body.put("STATUS", info.getStatus());
        return body;
    }

    private static Map<String, Object> group(String groupInfo) {
        try {
            // Malformed JSON or a null groupInfo gives an empty map, so only post's own fields are
            // sent.
            return toMap(new JSONObject(groupInfo));
        } catch (JSONException | NullPointerException e) {
            return new HashMap<>();
        }
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // opt keeps each value's JSON type, so nested objects and arrays stay nested in
                // the posted body.
                map.put(key, json.opt(key));
            }
        }
        return map;
    }

    protected void post(final Context context, final String path, final Map<String, Object> info) {
        // The handler is tied to the main looper, so onResult runs on the main thread whichever
        // thread called post.
        final Handler main = new Handler(Looper.getMainLooper());
        // The fields put below overwrite same-named keys from info. CUID is the exception: info
        // may supply it.
        final JSONObject body = new JSONObject(info);
        try {
            body.put("APP_ID", util.PushUtils.getAppId(context));
            body.put("DEVICE_ID", util.PushUtil.getString("DEVICE_ID", context));
            body.put("PSID", util.PushUtil.getString("UPNS_PSID", context));
            // Example: registerUser with CUID u1 sends u1, while execute, whose body is empty,
            // sends the saved CUID.
            if (!body.has("CUID")) body.put("CUID", util.PushUtil.getString("CUID", context));
        } catch (JSONException e) {
            common.PushLogger.error(common.PushLogger.getStackTrace(e));
        }
        // The server address is read on the caller's thread, so a change made after this call does
        // not affect this request.
        final String server = util.PushUtil.getString("UPNS_HTTP_URL", context);
        EXECUTOR.execute(() -> {
            final Map<String, String> result = new HashMap<>();
            try {
                // The URL is the saved server address with the action's path appended, such as the
                // base address plus /registerUser.
                JSONObject answer = new JSONObject(http.HttpTask.exchange(server + path, "application/json; charset=UTF-8", body.toString()));
                for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // getString turns numbers and booleans into text, so every value reaches
                    // onResult as a string.
                    result.put(key, answer.getString(key));
                }
                for (String key : KEPT) {
                    // Only keys present in the answer are saved; absent ones keep their earlier
                    // values.
                    if (result.containsKey(key)) util.PushUtil.putString(key, result.get(key), context);
                }
            } catch (Exception e) {
                // Any exception lands here, including a non-JSON answer or a failed save.
                result.put("RESULT_CODE", "-1");
                result.put("RESULT_MSG", String.valueOf(e));
            }
            // Posted to the main thread on both success and failure.
            main.post(() -> onResult(result));
        });
    }
}
