/*
 * Each start command shows a low-importance sync notification and promotes the service. Only the
 * restart action marks UpnsService as foreground and starts it. Destroying the service clears that
 * mark, and binding is refused.
 */
package app.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the UPNS connection in a foreground service: .RESTART_PUSHSERVICE starts it through
 * UpnsService.actionStart.
 */
public class PushForegroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android O; older versions use the builder's
        // channel id for nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("UPNS", "UPNS", NotificationManager.IMPORTANCE_LOW));
        }
        // This runs on every start command, whatever its action, so the service is promoted even
        // for a null intent.
        startForeground(2, new NotificationCompat.Builder(this, "UPNS").setSmallIcon(android.R.drawable.stat_notify_sync).build());
        if (intent != null && ".RESTART_PUSHSERVICE".equals(intent.getAction())) {
            UpnsService.getInstance().setForeground(true);
            UpnsService.getInstance().actionStart(this, intent);
        }
        // START_STICKY has the system recreate the service after it is killed, with a null intent,
        // which the check above allows for.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        UpnsService.getInstance().setForeground(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
