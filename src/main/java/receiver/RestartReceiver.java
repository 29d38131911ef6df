package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen on/off, package restarted and <package>.RESTART_PUSHSERVICE reconnect the UPNS
 * connection; ACTION .REALLOCATE_PUSHSERVICE asks the server for another broker first.
 */
public class RestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ((context.getPackageName() + ".RESTART_PUSHSERVICE").equals(intent.getAction())
                && ".REALLOCATE_PUSHSERVICE".equals(intent.getStringExtra("ACTION"))) {
            app.push.UpnsService.getInstance().reallocate(context);
        } else {
            app.push.UpnsService.getInstance().reconnect(context);
        }
    }
}
