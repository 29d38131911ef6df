/*
 * Launch screen. onCreate ends the process on a rooted device or when the signature check fails;
 * otherwise it hides the action bar. Each onResume builds a PermissionManager with an empty
 * permission list. Its callback compares the granted count with the length of the permission array
 * for the API level. On a match, it asks LoginHelper for the latest-version check and opens
 * MainActivity after 500 ms; on a mismatch, it stores PREF_APP_ACCESS_AGREE and stays on this
 * screen.
 */
package com.talnolix.hmoka;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import common.BaseActivity;
import common.PrefStore;

import popup.LoginHelper;
import popup.PermissionManager;

public class Splash extends BaseActivity {

    /**
     * Returns the array the callback uses for the expected grant count on API 26 and above.
     */
    static String[] getPermissionsApi26() {
        return permissionsApi26;
    }

    static String[] getPermissionsLegacy() {
        return permissionsLegacy;
    }

    /**
     * Both arrays are empty, so the expected count is 0 on every API level.
     */
    private static final String[] permissionsLegacy = {};
    private static final String[] permissionsApi26 = {};

    private PermissionManager.PermissionCallback permissionCallback = (results, granted) -> {
        // API 26 (O) and above use permissionsApi26; lower levels use permissionsLegacy.
        int permissionLen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getPermissionsApi26().length : getPermissionsLegacy().length;

        // 퍼미션이 부족한 경우
        if (permissionLen != granted) {
            // The mismatch path only stores the flag and returns, so the app does not navigate.
            this.prefStore.putBoolean("PREF_APP_ACCESS_AGREE", true);
            return;
        }

        new LoginHelper(getApplicationContext(), this).checkLatestVersion();

        // The Handler posts to the thread that created it. finish() removes the splash from the
        // back stack, so Back does not return to it.
        new Handler().postDelayed(() -> {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(i);
            finish();
        }, 500);
    };


    /**
     * The callback reads this field when it runs, which is after construction has set it.
     */
    PrefStore prefStore = new PrefStore(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // 루팅 된 단말인 경우
        if(LoginHelper.isRooted()){
            // killProcess ends the app at once, so no later screen setup runs.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        else{
            // 앱 변조인 경우
            if(!LoginHelper.verifySignature(getApplicationContext())){
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            getSupportActionBar().hide();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs in onResume, so the check repeats whenever the screen comes back to the front.
        PermissionManager permissionManager = new PermissionManager(this, permissionCallback);
        permissionManager.requestPermissions(new String[]{});
    }
}
