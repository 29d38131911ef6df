/*
 * IntentService started from MyFcmListenerService.onNewToken. On API 26 and above, onCreate posts
 * a foreground notification on the "HMOKA" channel and onDestroy removes it. onHandleIntent asks
 * Firebase for the token asynchronously. On success, the callback stores PREF_DEVICE_TOKEN, checks
 * the phone-number permission for the API level, and calls LoginHelper.reportLogout only when that
 * permission is granted. The "registrationComplete" local broadcast is sent once the listener is
 * attached, without waiting for the token callback.
 */
package com.talnolix.hmoka.fcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;

import common.PrefStore;

import popup.LoginHelper;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class RegistrationIntentService extends IntentService {

    private static final String[] DEFAULT_TOPICS = { "global" };

    public RegistrationIntentService() {
        // The name passed to IntentService names its worker thread.
        super("RegistrationIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 오레오에서 서비스 실행시 채널을 따로 생성해야한다.
        NotificationCompat.Builder ncBuilder = null;
        // On API 26 and above, the foreground notification needs a channel, so the builder is
        // bound to "HMOKA" and that channel is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26 버전 이상
            ncBuilder = new NotificationCompat.Builder(this, "HMOKA");
            NotificationChannel channel = new NotificationChannel("HMOKA", "ARTBOOK", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        } else {
            ncBuilder = new NotificationCompat.Builder(this);
        }

        Notification notification = ncBuilder.build();
        // Called in onCreate so it happens soon after startForegroundService.
        startForeground(1, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26 버전 이상
            // stopForeground(true) also removes the notification.
            stopForeground(true);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent){

        try {
            // The string literal is interned by the JVM, so all instances lock the same object.
            // The lock covers only attaching the listener, because onComplete runs later.
            synchronized("RegistrationIntentService") {
                FirebaseMessaging mFirebaseMessaging = FirebaseMessaging.getInstance();
                RegistrationIntentService service = this;
                mFirebaseMessaging.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        PrefStore prefStore = new PrefStore(service);
                        String deviceToken = null;

                        // Only a successful, non-null token is stored; otherwise nothing is stored
                        // or reported.
                        if (task != null && task.isSuccessful() && task.getResult() != null) {
                            deviceToken = task.getResult();
                            prefStore.putString("PREF_DEVICE_TOKEN", deviceToken);

                            // 전화번호 권한 체크
                            String[] permissions = new String[]{};
                            // API 26 and above check READ_PHONE_NUMBERS; lower levels check
                            // READ_PHONE_STATE.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                permissions = new String[]{android.Manifest.permission.READ_PHONE_NUMBERS};
                            } else {
                                permissions = new String[]{android.Manifest.permission.READ_PHONE_STATE};
                            }

                            // Ends true when any listed permission is not granted. For example, if
                            // READ_PHONE_NUMBERS is ungranted, it is listed, denied becomes true,
                            // and no report is sent.
                            boolean denied = false;
                            List<String> permissionsToRequest = new ArrayList<>();
                            for (String permission : permissions) {
                                if (ContextCompat.checkSelfPermission(service, permission) != PackageManager.PERMISSION_GRANTED) {
                                    permissionsToRequest.add(permission);
                                }
                            }

                            if (permissionsToRequest.size() > 0) {
                                for (String permission : permissionsToRequest) {
                                    if (ContextCompat.checkSelfPermission(service, permission) != PackageManager.PERMISSION_GRANTED) {
                                        denied = true;
                                        break;
                                    }
                                }
                            }

                            // 권한이 모두 허용된 경우
                            if (denied == false) {
                                // LoginHelper is built here with a null second argument.
                                LoginHelper mLoginHelper = new LoginHelper(getApplicationContext(), null);
                                mLoginHelper.reportLogout();
                            }

                        }
                    }

                });
            }
        } catch(Exception e) {
        }


        // 가입이 완료되었다는 전송
        Intent registrationComplete = new Intent("registrationComplete");
        // Also sent when the try block above throws, because the empty catch lets execution
        // continue; only receivers registered through LocalBroadcastManager in this process get
        // it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
