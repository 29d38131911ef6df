/*
 * Starts a mosquitto broker on a free loopback port and waits until it takes connections. It then
 * starts an in-process UpnsServer bound to that broker and stores the server's HTTP address under
 * UPNS_HTTP_URL for the app to use. Tests then poll Robolectric's recorded broadcasts through
 * await or completed. close stops the HTTP server before the broker, while stopBroker alone lets a
 * test cut the broker and keep the server up.
 */
package testing;

import android.content.Context;
import android.content.Intent;

import java.net.ServerSocket;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import upns.UpnsServer;
import util.PushUtil;

import static org.robolectric.Shadows.shadowOf;

/** The push stack of a test: mosquitto on a free loopback port and the UPNS server replacement. */
public class UpnsStack implements AutoCloseable {
    public final Context context = RuntimeEnvironment.getApplication();
    public final String brokerUrl;
    public final UpnsServer server;
    private Process broker;

    public UpnsStack() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and the socket is closed at once so
        // mosquitto can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        brokerUrl = "tcp://127.0.0.1:" + port;
        String mosquitto = new java.io.File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        broker = new ProcessBuilder(mosquitto, "-p", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Probes up to 50 times at 100 ms, about 5 s in all, and goes on silently if the broker
        // never answers.
        for (int i = 0; i < 50; i++) {
            try (java.net.Socket probe = new java.net.Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        server = new UpnsServer(0, brokerUrl);
        server.start();
        PushUtil.putString("UPNS_HTTP_URL", "http://127.0.0.1:" + server.getPort(), context);
    }

    public void stopBroker() throws InterruptedException {
        broker.destroy();
        broker.waitFor();
    }

    /** Idles the main looper until a broadcast matches, for up to 10 s. */
    public Intent await(Predicate<Intent> match) throws InterruptedException {
        // 200 rounds of 50 ms sleep give the 10 s. Each round rescans every broadcast sent so far,
        // so a match sent before the call is found too.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            for (Intent intent : sent) {
                if (match.test(intent)) return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such broadcast");
    }

    public Intent completed(String bundle) throws InterruptedException {
        // Matches any action ending in .ACTION_COMPLETED whose BUNDLE extra equals the given name.
        return await(i -> i.getAction().endsWith(".ACTION_COMPLETED") && bundle.equals(i.getStringExtra("BUNDLE")));
    }

    @Override
    public void close() throws InterruptedException {
        server.stop();
        stopBroker();
    }
}
