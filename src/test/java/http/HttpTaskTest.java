/*
 * Runs HttpTask against a local JDK HttpServer. The server records each request's method and body
 * and answers getPushInfo with a fixed JSON body. The task's callback appends "action:body" to a
 * list, and run() polls that list so that callbacks posted to the main thread get delivered.
 */
package http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    private HttpServer server;
    private final List<String> received = new ArrayList<>();
    private final List<String> results = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/main/getPushInfo.do", exchange -> {
            received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"MOKA_PUSH_YN\":\"Y\"}".getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as the content length, so the body arrives complete.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void run(String url) throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("requestUrl", url);
        // The space in the value shows that the form is URL-encoded: "kim lee" arrives as
        // "kim+lee".
        params.put("custId", "kim lee");
        new HttpTask((action, body) -> results.add(action + ":" + body), RuntimeEnvironment.getApplication())
                .execute("getPushInfo", params);
        // Waits up to 50 rounds of 40 ms, about two seconds, idling the main looper each round so
        // the result callback can run. The loop stops at the first result.
        for (int i = 0; i < 50 && results.isEmpty(); i++) {
            Thread.sleep(40);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void postsTheFormAndHandsTheBodyBack() throws Exception {
        run("http://127.0.0.1:" + server.getAddress().getPort() + "/app/main/getPushInfo.do");
        assertEquals(List.of("POST custId=kim+lee"), received);
        assertEquals(List.of("getPushInfo:{\"MOKA_PUSH_YN\":\"Y\"}"), results);
    }

    @Test
    public void failedRequestIsNotAnswered() throws Exception {
        // No handler is registered for this path, so the server answers 404, and the task must not
        // call back at all.
        run("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.do");
        assertTrue(results.isEmpty());
    }
}
