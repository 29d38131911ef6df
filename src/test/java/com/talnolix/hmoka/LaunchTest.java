/*
 * Runs the launch path under Robolectric with an HTTPS server on loopback port 443 serving
 * /app/version.do. Splash's request is captured, and the latest version and update URL it stores
 * are read back through PrefStore. The activity Splash starts next must be MainActivity.
 * MainActivity is then built from that same intent, and ShadowPostingWebView records the URL its
 * WebView posts, which must equal the app_home string.
 */
package com.talnolix.hmoka;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import common.PrefStore;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import testing.ShadowPostingWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class LaunchTest {

    /**
     * Splash, as the launcher starts it, stores the site's latest version and update URL, then opens
     * MainActivity after 500 ms; it posts the home page. The site's host is loopback here (pom's argLine).
     */
    @Test
    public void splashChecksVersionAndOpensMainActivityWhichPostsHome() throws Exception {
        // Holds the request URI seen on the server's handler thread so it can be asserted after
        // the server stops.
        AtomicReference<String> asked = new AtomicReference<>();
        HttpsServer site = site();
        site.createContext("/app/version.do", exchange -> {
            asked.set(exchange.getRequestURI().toString());
            // The reply carries the update URL and current version in app_url and app_cur_ver
            // tags.
            byte[] body = "<app_url>https://www.dreamtree-gallery.example/hmoka-3.7.2.apk</app_url><app_cur_ver>3.7.2</app_cur_ver>"
                    .getBytes(StandardCharsets.UTF_8);
            // The length is the encoded byte count, so a fixed-length body is sent; a length of 0
            // would mean a chunked body instead.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        ActivityController<Splash> splash;
        PrefStore prefs;
        try {
            splash = Robolectric.buildActivity(Splash.class).setup();
            prefs = new PrefStore(splash.get());
            // Polls up to 200 times 50 ms, about 10 s, running the main looper so the result
            // Splash posts can store the version.
            for (int i = 0; i < 200 && prefs.getString("PREF_LASTEST_VERSION", "").isEmpty(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            // Stopping the server in finally frees port 443 even when setup or polling throws.
            site.stop(0);
        }
        // The expected query string sends the app id and OS type as AppId and OsType.
        assertEquals("/app/version.do?AppId=hmoka&OsType=A", asked.get());
        assertEquals("3.7.2", prefs.getString("PREF_LASTEST_VERSION", ""));
        assertEquals("https://www.dreamtree-gallery.example/hmoka-3.7.2.apk", prefs.getString("PREF_APP_UPDATE_URL", ""));

        // 600 ms of looper time covers Splash's 500 ms delay before it starts MainActivity.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        System.out.println("Splash started: " + next.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = main.findViewById(R.id.webview);
        ShadowPostingWebView shadow = Shadow.extract(webView);
        System.out.println("MainActivity posted: " + shadow.lastPostedUrl);
        assertEquals(main.getString(R.string.app_home), shadow.lastPostedUrl);
    }

    /** An HTTPS server on port 443 of loopback with the test certificate that the JVM trusts. */
    private static HttpsServer site() throws Exception {
        // The trust store file is also loaded as the server's key store. Its entry must therefore
        // hold the private key, and the store and key must share this one password.
        char[] password = "testpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are supplied; the null trust managers and random source fall back to
        // the defaults.
        ssl.init(managers.getKeyManagers(), null, null);
        // A backlog of 0 leaves the queue length to the system default.
        HttpsServer site = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        site.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return site;
    }
}
