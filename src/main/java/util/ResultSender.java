package util;

import android.content.Context;
import android.content.Intent;

/**
 * Answers the app: the UPNS actions' <package>.ACTION_COMPLETED broadcasts and the library's flags.
 */
public class ResultSender {

    public static void send(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Tells the app that something the library keeps was updated. */
    public static void notifyUpdate(Context context, String what) {
        send(context, new Intent(context.getPackageName() + ".ACTION_COMPLETED").putExtra("BUNDLE", what));
    }

    public static void setFlag(String key, boolean value, Context context) {
        util.PushUtil.putBoolean(key, value, context);
    }
}
