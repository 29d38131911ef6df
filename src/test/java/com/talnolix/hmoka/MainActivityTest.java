/*
 * Robolectric tests that drive MainActivity through the WebViewClient it installs, its JavaScript
 * bridge and its result listener, then check what it posts, which activities it starts, what it
 * stores in PrefStore and which dialogs and toasts it shows. Before setup, each test seeds
 * auto-login preferences, so the first page the activity posts already carries a token. The custom
 * WebView shadow records the last posted URL and form data and counts posts. Tests read those
 * fields instead of loading real pages. Push registration is checked through the broadcasts the
 * activity sends to the push library.
 */
package com.talnolix.hmoka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import common.PrefStore;
import model.RegistInfo;
import popup.AgreeOnlyDialog;
import testing.ShadowPostingWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class MainActivityTest {
    /**
     * Same-site base for links the client either routes to screens or posts with the login form.
     */
    private static final String SITE = "https://www.dreamtree-gallery.example";

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView webView;
    /**
     * Shadow of the activity's WebView, exposing lastPostedUrl, lastPostedData and the posts
     * counter that the assertions read.
     */
    private ShadowPostingWebView web;
    private WebViewClient client;
    private PrefStore prefs;

    @Before
    public void open() {
        // The preferences are written before setup(), so the home page posted during creation
        // already sees auto login "Y". The token holds a space and an ampersand so that the
        // encoding can be checked.
        prefs = new PrefStore(org.robolectric.RuntimeEnvironment.getApplication());
        prefs.putString("PREF_COOKIE_AUTO_LOGIN", "Y");
        prefs.putString("PREF_COOKIE_AUTH_TOKEN", "a b&c");
        // setup() runs create, start and resume, so the home page has already been posted when
        // each test body begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        webView = main.findViewById(R.id.webview);
        web = Shadow.extract(webView);
        // Tests call this client's callbacks directly to simulate navigation, SSL errors and page
        // progress.
        client = shadowOf(webView).getWebViewClient();
    }

    private Intent route(String url) {
        // Routing only counts if the client claims the URL by returning true. The intent it
        // started is then read back from the activity shadow.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(main).getNextStartedActivity();
    }

    private void callBridge(String method, String arg) throws Exception {
        // The bridge object is looked up by the name the activity registered and is called
        // reflectively with one String argument.
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidInterface");
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, arg);
        // Work the bridge posts to the main thread runs here, before the caller asserts on
        // preferences or toasts.
        ShadowLooper.idleMainLooper();
    }

    /** The push library's ACTION_UPNS broadcast with this BUNDLE that the app sent. */
    private Intent sentUser(String bundle) {
        // Only the first matching broadcast is used. get() throws when none was sent, which fails
        // the test.
        return shadowOf(main.getApplication()).getBroadcastIntents().stream().filter(i ->
                i.getAction().endsWith(".ACTION_UPNS") && bundle.equals(i.getStringExtra("BUNDLE"))).findFirst().get();
    }

    @Test
    public void homeIsPostedWithTheEncodedTokenWhenAutoLoginIsOn() {
        assertEquals(main.getString(R.string.app_home), web.lastPostedUrl);
        // The token "a b&c" is form-encoded: the space becomes "+" and "&" becomes "%26", giving
        // authToken=a+b%26c.
        assertEquals("authToken=a+b%26c", web.lastPostedData);
        // A link to another host leaves the recorded post data empty, so the token is not sent
        // there.
        client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/mobile/main/index.do");
        assertEquals("", web.lastPostedData);

        // With auto login cleared, a same-site link is still posted, but without any token data.
        prefs.putString("PREF_COOKIE_AUTO_LOGIN", "");
        client.shouldOverrideUrlLoading(webView, SITE + "/mobile/gallery/list.do");
        assertEquals(SITE + "/mobile/gallery/list.do", web.lastPostedUrl);
        assertEquals("", web.lastPostedData);
    }

    @Test
    public void linksAreRoutedToTheirScreensAndApps() {
        // The session query value is copied into the isLogin extra for SettingActivity.
        Intent setting = route("app://setting?session=N");
        assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());
        assertEquals("N", setting.getStringExtra("isLogin"));
        assertEquals("Y", route("app://setting?session=Y").getStringExtra("isLogin"));

        // Each of these member pages opens JoinActivity and hands it the full URL.
        for (String page : new String[] {"/member/HD/doJoin.do", "/member/HD/joinFront.do",
                "/member/HD/EZ003001_M.do", "/member/HD/findIdPassword.do"}) {
            Intent join = route(SITE + page);
            assertEquals(JoinActivity.class.getName(), join.getComponent().getClassName());
            assertEquals(SITE + page, join.getStringExtra("url"));
        }

        // A mailto link leaves the WebView as an ACTION_VIEW intent, and the share link is passed
        // on unchanged as the intent data.
        Intent mail = route("mailto:help@support.example");
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("https://story.kakao.com/share?url=x", route("https://story.kakao.com/share?url=x").getDataString());

        // The intent: URI names both a package and a component. The started intent still has no
        // component and gains the BROWSABLE category.
        Intent deepLink = route("intent://open#Intent;scheme=gallery;package=org.example.viewer;component=org.example/.Evil;end");
        assertTrue(deepLink.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(null, deepLink.getComponent());
    }

    @Test
    public void logoutClearsTheLoginAndArtworkViewIsPosted() {
        prefs.putString("PREF_COOKIE_ID", "abc");
        client.shouldOverrideUrlLoading(webView, SITE + "/mobile/member/auth/logout.do");
        // Logout blanks the id, the token and the auto-login flag to empty strings rather than
        // removing them, so the null defaults are never returned.
        assertEquals("", prefs.getString("PREF_COOKIE_ID", null));
        assertEquals("", prefs.getString("PREF_COOKIE_AUTH_TOKEN", null));
        assertEquals("", prefs.getString("PREF_COOKIE_AUTO_LOGIN", null));
        assertEquals(SITE + "/mobile/member/auth/logout.do", web.lastPostedUrl);
        // After logout, the push user is unregistered under the guest id from resources.
        assertEquals(main.getString(R.string.guest_id), ((RegistInfo) sentUser(".UPNS_UNREG_USER").getSerializableExtra("regist_push_info")).getCuid());

        client.shouldOverrideUrlLoading(webView, SITE + "/mobile/diary/artworks/view.do?id=1");
        assertEquals(SITE + "/mobile/diary/artworks/view.do?id=1", web.lastPostedUrl);
    }

    @Test
    public void sslErrorIsRefusedAndAlertIsShownAsDialog() {
        String[] answer = {null};
        client.onReceivedSslError(webView, new android.webkit.SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        }, null);
        AlertDialog ssl = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("서버의 보안인증서 오류가 발생하였습니다.", shadowOf(ssl).getMessage().toString());
        // Pressing the dialog's positive button must cancel the load, not proceed with it.
        ssl.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cancel", answer[0]);

        // The progress bar shows from page start until page finish.
        client.onPageStarted(webView, SITE + "/a.do", null);
        assertEquals(android.view.View.VISIBLE, main.progressBar.getVisibility());
        client.onPageFinished(webView, SITE + "/a.do");
        assertEquals(android.view.View.INVISIBLE, main.progressBar.getVisibility());
    }

    @Test
    public void loginCookiesLeadThroughBothConsentDialogsToTheDatedToast() throws Exception {
        // The login page finishes first, then the bridge hands over the page cookies. Values are
        // URL-decoded, so kim%40a is stored as kim@a.
        client.onPageFinished(webView, SITE + "/mobile/loginProcess");
        callBridge("setCookieInfo", "HMOKA_LOGIN_ID=kim%40a; HMOKA_LOGIN_NAME=Kim; HMOKA_AUTO_LOGIN_RESULT=Y; HMOKA_LOGIN_TOKEN=t1");
        assertEquals("kim@a", prefs.getString("PREF_COOKIE_ID", null));
        assertEquals("Kim", prefs.getString("PREF_COOKIE_NAME", null));
        assertEquals("Y", prefs.getString("PREF_COOKIE_AUTO_LOGIN", null));
        assertEquals("t1", prefs.getString("PREF_COOKIE_AUTH_TOKEN", null));

        // An empty push-info answer has no MOKA_PUSH_YN, so the base consent dialog is shown.
        main.resultListener.onResult("getPushInfo", "{}");
        Dialog consent = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.base_push_title),
                ((android.widget.TextView) consent.findViewById(R.id.dialog_title)).getText().toString());
        consent.findViewById(R.id.base_push_ok).performClick();
        // Accepting turns the notice preference on and registers the push user as "MOKA_" plus the
        // stored id.
        assertTrue(prefs.getBoolean("PREF_NOTICE_ALRAM_VALUE", false));
        assertEquals("MOKA_kim@a", ((RegistInfo) sentUser(".UPNS_REG_USER").getSerializableExtra("regist_push_info")).getCuid());

        // The advertising consent dialog follows the base one. Accepting it closes it before
        // setPushInfo is answered.
        Dialog ads = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.ads_push_title),
                ((android.widget.TextView) ads.findViewById(R.id.dialog_title)).getText().toString());
        ads.findViewById(R.id.base_push_ok).performClick();
        assertFalse(ads.isShowing());
        main.resultListener.onResult("setPushInfo", "{}");
        // The expected toast is built from today's Calendar fields, with MONTH plus one because
        // that field counts from zero, so the test holds on any date.
        Calendar c = Calendar.getInstance();
        assertEquals("[DREAM] " + c.get(Calendar.YEAR) + "년 " + (c.get(Calendar.MONTH) + 1) + "월 "
                + c.get(Calendar.DAY_OF_MONTH) + "일  APP광고성 알림 수신 동의가 처리되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void declinedConsentAndKnownAnswerBranches() {
        main.resultListener.onResult("getPushInfo", "{}");
        Dialog consent = ShadowDialog.getLatestDialog();
        consent.findViewById(R.id.base_push_cancel).performClick();
        assertFalse(consent.isShowing());
        // Because the default here is true, reading false proves that declining stored false
        // rather than leaving the key unset.
        assertFalse(prefs.getBoolean("PREF_NOTICE_ALRAM_VALUE", true));

        // An answer with MOKA_PUSH_YN "N" turns the notice on without opening a new dialog, so the
        // latest dialog is still the declined one.
        main.resultListener.onResult("getPushInfo", "{\"MOKA_PUSH_YN\":\"N\"}");
        assertTrue(prefs.getBoolean("PREF_NOTICE_ALRAM_VALUE", false));
        assertTrue(ShadowDialog.getLatestDialog() == consent);

        boolean[] agreed = {false};
        // The dialog is built directly with a callback to show that its OK button runs the
        // listener it was given.
        AgreeOnlyDialog agree = new AgreeOnlyDialog(main, v -> agreed[0] = true);
        agree.show();
        agree.findViewById(R.id.base_push_ok).performClick();
        assertNotNull(agree.findViewById(R.id.dialog_contents));
        assertTrue(agreed[0]);
    }

    @Test
    public void autoLoginResultNClearsTheLogin() throws Exception {
        prefs.putString("PREF_COOKIE_ID", "kim");
        // An auto-login result of Y leaves the stored login untouched.
        callBridge("setAutoLoginResult", "HMOKA_AUTO_LOGIN_RESULT=Y");
        assertEquals("kim", prefs.getString("PREF_COOKIE_ID", null));

        // A result of N clears the id and the auto-login flag and explains the logout in a toast.
        callBridge("setAutoLoginResult", "HMOKA_AUTO_LOGIN_RESULT=N");
        assertEquals("", prefs.getString("PREF_COOKIE_ID", null));
        assertEquals("", prefs.getString("PREF_COOKIE_AUTO_LOGIN", null));
        assertEquals("[MOKA] 다른기기에서 로그인 하였습니다. 자동으로 로그아웃처리 됩니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondBackOnTheIndexPageWithinTwoSecondsLeaves() {
        // Only a page loaded through loadUrl counts as the index page for the back-button rule.
        // The two presses run back to back, well inside the window.
        webView.loadUrl(SITE + "/mobile/main/index.do");
        main.onBackPressed();
        assertEquals("뒤로 버튼을 한번 더 누르면 종료합니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backBeforeTheFirstPageLeaves() {
        // With no page loaded through loadUrl, a single back press finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void returningFromSettingsReloadsTheLastUrlOnce() {
        // The mypage URL becomes the last URL that is reloaded when the activity returns from
        // settings.
        client.shouldOverrideUrlLoading(webView, SITE + "/mobile/mypage.do");
        route("app://setting?session=Y");
        // The post count is taken after leaving for settings, so that only posts made on resume
        // are measured.
        int before = web.posts;
        controller.pause().resume();
        assertEquals(before + 1, web.posts);
        assertEquals(SITE + "/mobile/mypage.do", web.lastPostedUrl);
        // A second pause and resume must not post again, because the reload happens once per visit
        // to settings.
        controller.pause().resume();
        assertEquals(before + 1, web.posts);
    }

    @Test
    public void joinActivityOpensTheUrlItIsHanded() {
        Intent join = route(SITE + "/member/HD/doJoin.do");
        // The routed intent itself starts JoinActivity, which loads its url extra into its own
        // WebView.
        JoinActivity activity = Robolectric.buildActivity(JoinActivity.class, join).setup().get();
        assertEquals(SITE + "/member/HD/doJoin.do", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
