/*
 * Robolectric tests for SettingActivity, each opened from an intent whose isLogin extra decides
 * whether the user and alert sections appear. Preferences seeded before each test supply the
 * latest version and the user id shown on screen. Switch states are read back as the drawable
 * resource each ImageView was created from. Push answers are fed straight into the activity's
 * response listener.
 */
package com.talnolix.hmoka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import common.PrefStore;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private PrefStore prefs;

    @Before
    public void prefs() {
        prefs = new PrefStore(RuntimeEnvironment.getApplication());
        // Seeded before any activity is built, so onCreate reads these values.
        prefs.putString("PREF_LASTEST_VERSION", "2.0");
        prefs.putString("PREF_COOKIE_ID", "kim");
    }

    private SettingActivity open(String isLogin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class).putExtra("isLogin", isLogin);
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private int image(SettingActivity a, int id) {
        // Returns the resource id the switch's drawable was created from, which can be compared
        // with R.drawable.btn_on or btn_off.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(SettingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersionsAndUserAndHidesSectionsWhenLoggedOut() {
        SettingActivity a = open("Y");
        // The installed label shows 1.0, while the latest label comes from the seeded
        // PREF_LASTEST_VERSION of 2.0.
        assertEquals("1.0", text(a, R.id.lbl_install));
        assertEquals("2.0", text(a, R.id.lbl_lastest));
        assertEquals("kim", text(a, R.id.user_info_id_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.linear_alter_info).getVisibility());

        // With isLogin "N", both the user section and the alert section are hidden.
        SettingActivity out = open("N");
        assertEquals(View.GONE, out.findViewById(R.id.linear_user_info).getVisibility());
        assertEquals(View.GONE, out.findViewById(R.id.linear_alter_info).getVisibility());
    }

    @Test
    public void autoLoginSwitchToggles() {
        SettingActivity a = open("Y");
        // The auto-login preference starts unset, so the first click stores "Y" and the second
        // stores an empty string.
        a.findViewById(R.id.auto_login_switcher).performClick();
        assertEquals("Y", prefs.getString("PREF_COOKIE_AUTO_LOGIN", null));
        assertEquals(R.drawable.btn_on, image(a, R.id.auto_login_switcher));
        a.findViewById(R.id.auto_login_switcher).performClick();
        assertEquals("", prefs.getString("PREF_COOKIE_AUTO_LOGIN", null));
        assertEquals(R.drawable.btn_off, image(a, R.id.auto_login_switcher));
    }

    @Test
    public void noticeOffTurnsPushOffAndPushIsRefusedWhileNoticeIsOff() {
        prefs.putBoolean("PREF_NOTICE_ALRAM_VALUE", true);
        SettingActivity a = open("Y");
        // A push answer of "Y" turns the push switch on while notices are on.
        a.responseListener.onResult("getPushInfo", "{\"MOKA_PUSH_YN\":\"Y\"}");
        assertEquals(R.drawable.btn_on, image(a, R.id.btn_push_switch));

        // Turning notices off also forces the push switch off and unregisters the push user
        // through an ACTION_UPNS broadcast.
        a.findViewById(R.id.btn_switch).performClick();
        assertFalse(prefs.getBoolean("PREF_NOTICE_ALRAM_VALUE", true));
        assertEquals(R.drawable.btn_off, image(a, R.id.btn_push_switch));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                i.getAction().endsWith(".ACTION_UPNS") && ".UPNS_UNREG_USER".equals(i.getStringExtra("BUNDLE"))));

        // While notices are off, the push switch refuses to turn on and shows a toast instead.
        a.findViewById(R.id.btn_push_switch).performClick();
        assertEquals(R.drawable.btn_off, image(a, R.id.btn_push_switch));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("광고성 알림수신을 원하시는"));

        // Once notices are back on, the same push click turns the switch on and confirms consent
        // in a toast.
        a.findViewById(R.id.btn_switch).performClick();
        assertTrue(prefs.getBoolean("PREF_NOTICE_ALRAM_VALUE", false));
        a.findViewById(R.id.btn_push_switch).performClick();
        assertEquals(R.drawable.btn_on, image(a, R.id.btn_push_switch));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("수신 동의"));
    }

    @Test
    public void pushInfoAnswerSetsTheSwitchUnlessUnparseable() {
        SettingActivity a = open("Y");
        a.responseListener.onResult("getPushInfo", "{\"MOKA_PUSH_YN\":\"Y\"}");
        // An answer that is not JSON leaves the switch as the previous "Y" answer set it.
        a.responseListener.onResult("getPushInfo", "not json");
        assertEquals(R.drawable.btn_on, image(a, R.id.btn_push_switch));
        // Valid JSON without MOKA_PUSH_YN turns the switch off.
        a.responseListener.onResult("getPushInfo", "{}");
        assertEquals(R.drawable.btn_off, image(a, R.id.btn_push_switch));
    }

    @Test
    public void emailUpdateAndCloseButtons() {
        SettingActivity a = open("Y");
        // The support mail is a plain-text ACTION_SEND whose body ends with the installed version.
        a.findViewById(R.id.btn_email).performClick();
        Intent email = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("text/plain", email.getType());
        assertEquals("help@support.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("ver : 1.0"));

        a.findViewById(R.id.btn_update).performClick();
        // The update button opens the store page for this package through a market: URI.
        assertEquals("market://details?id=com.talnolix.hmoka", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.btn_close).performClick();
        assertTrue(a.isFinishing());
    }
}
