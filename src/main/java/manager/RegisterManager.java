package manager;

import android.content.Context;

import java.util.Map;

import model.RegistInfo;

/**
 * Registers this device with its user again when the UPNS server no longer knows it.
 */
public class RegisterManager {
    private static final RegisterManager INSTANCE = new RegisterManager();

    public static RegisterManager getInstance() {
        return INSTANCE;
    }

    public void register(Context context, String cuid, String cname) {
        new app.push.ResultTask() {
            @Override
            public void onResult(Map<String, String> result) {
                common.PushLogger.info("register: " + result);
            }
        }.registerServiceAndUser(context, new RegistInfo(cuid, cname));
    }
}
