/*
 * Checks a set of runtime permissions. On API 23 and above it reacts to each denied one with an
 * explanation dialog, a dialog that leads to the app's settings screen, or the system request with
 * code 100. The callback runs only when nothing is denied or on older API levels, and then reports
 * every entry as granted. Both dialog methods share the single dialog field, so at most one of
 * their dialogs shows at a time, and each right button clears the field before acting.
 */
package popup;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talnolix.hmoka.R;

import common.PrefStore;
import ui.ConfirmDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manages permission requests and notifies the result via a callback.
 */
public class PermissionManager {
    private Activity activity;
    private PermissionCallback callback;
    private ConfirmDialog dialog;
    private PrefStore preferences;

    public PermissionManager(Activity activity, PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.preferences = new PrefStore(activity);
    }

    /**
     * Each requestPermissions call recreates this array with one slot per requested permission, so
     * that call must come before notifyGranted.
     */
    private Boolean[] results;

    private void notifyGranted(String[] permissions) {
        Arrays.fill(results, true);
        callback.onPermissionResult(results, permissions.length);
    }

    /**
     * Texts are chosen here only for the phone state and phone number permissions.
     */
    public void showRequestDialog(String permission) {
        int titleR = 0;
        int msgR = 0;
        int subMsgR = 0;

        if (Manifest.permission.READ_PHONE_STATE.equals(permission)
                || Manifest.permission.READ_PHONE_NUMBERS.equals(permission)) {
            titleR = R.string.alert_003;
            msgR = R.string.alert_004;
            subMsgR = R.string.alert_005;
        }
        final String[] permissions = {permission};
        if (dialog == null || !dialog.isShowing()) {
            dialog = DialogFactory.showDialog(
                    activity,
                    activity.getString(titleR),
                    activity.getString(msgR),
                    activity.getString(subMsgR),
                    activity.getString(R.string.popup_btn_cancel),
                    activity.getString(R.string.popup_btn_confirm),
                    new ConfirmDialog.OnButtonClickListener() {
                        @Override
                        public void onLeftButtonClick() {
                            // Declining finishes this activity and the ones below it with the same
                            // affinity.
                            activity.finishAffinity();
                        }

                        @Override
                        public void onRightButtonClick() {
                            // Clearing the field lets a later denial show a new dialog; after
                            // that, only this permission is requested again.
                            dialog.dismiss();
                            dialog = null;
                            // Request permission again
                            ActivityCompat.requestPermissions(activity, permissions, 100);
                        }
                    }
            );
        }
    }

    public void showSettingsDialog(String permission) {
        int titleR = 0;
        int msgR = 0;
        int subMsgR = 0;

        if (Manifest.permission.READ_PHONE_STATE.equals(permission)
                || Manifest.permission.READ_PHONE_NUMBERS.equals(permission)) {
            titleR = R.string.alert_003;
            msgR = R.string.alert_004;
            subMsgR = R.string.alert_005;
        }
        if (dialog == null || !dialog.isShowing()) {
            dialog = DialogFactory.showDialog(
                    activity,
                    activity.getString(titleR),
                    activity.getString(msgR),
                    activity.getString(subMsgR),
                    activity.getString(R.string.popup_btn_close),
                    activity.getString(R.string.popup_btn_setting),
                    new ConfirmDialog.OnButtonClickListener() {
                        @Override
                        public void onLeftButtonClick() {
                            activity.finishAffinity();
                        }

                        @Override
                        public void onRightButtonClick() {
                            dialog.dismiss();
                            dialog = null;
                            // Opens this app's own details screen in system settings, where the
                            // user can grant the permission by hand.
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(i);
                        }
                    }
            );

        }
    }

    public void requestPermissions(String[] permissions) {
        results = new Boolean[permissions.length];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> denied = new ArrayList<>();
            for (String perm : permissions) {
                if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(perm);
                }
            }
            if (denied.size() > 0) {
                for (String perm : denied) {
                    if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                        // A rationale dialog is shown when the system asks for one. Otherwise the
                        // stored agreement flag picks between the settings dialog and a direct
                        // request.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                            showRequestDialog(perm);
                        } else {
                            if (preferences.getBoolean("PREF_APP_ACCESS_AGREE", false)) {
                                showSettingsDialog(perm);
                            } else {
                                // This request asks for the whole array, not just the denied
                                // entries, and may run once for each denied permission.
                                ActivityCompat.requestPermissions(activity, permissions, 100);
                            }
                        }
                    }
                }
            } else {
                // An empty array also lands here, so the callback gets an empty result array and
                // size 0.
                notifyGranted(permissions);
            }
        } else {
            notifyGranted(permissions);
        }
    }

    /**
     * results[i] belongs to the i-th requested permission, and size equals the number requested.
     */
    public interface PermissionCallback {
        void onPermissionResult(Boolean[] results, int size);
    }
}
