/*
 * The execute path builds a form POST from a parameter map, runs it on a shared pool and delivers
 * the body through the main looper. Exchange is the blocking POST that this form path and
 * ResultTask's JSON requests both use. The Context passed to the constructor is not kept.
 */
package http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the params other than "requestUrl" as a form POST to params' requestUrl off the main
 * thread and hands the response body to the callback on the main thread. A failed request is
 * logged and not answered.
 */
public class HttpTask {
    /**
     * Shared by all instances; a cached pool starts threads as needed, so requests run side by
     * side.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final ResultCallback callback;
    /**
     * The handler is built on the main looper, so an instance created on any thread still answers
     * on the main one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public HttpTask(ResultCallback callback, Context context) {
        this.callback = callback;
    }

    public void execute(final String action, final Map<String, Object> params) {
        EXECUTOR.execute(() -> {
            try {
                final String body = post(params);
                // The action name is passed back so that one callback can serve several kinds of
                // request.
                handler.post(() -> callback.onResult(action, body));
            } catch (Exception e) {
                Log.w("HttpTask", action + " failed", e);
            }
        });
    }

    private static String post(Map<String, Object> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            // Example: {requestUrl: u, a: 1, b: "x y"} sends a=1&b=x+y to u, with the fields in
            // the map's iteration order.
            if ("requestUrl".equals(e.getKey())) continue;
            if (form.length() > 0) form.append('&');
            // Keys and values are URL-encoded as UTF-8, and a null value becomes the text null.
            form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        // A missing requestUrl makes new URL throw in exchange, and execute logs that failure.
        return exchange((String) params.get("requestUrl"), "application/x-www-form-urlencoded; charset=UTF-8", form.toString());
    }

    /** POSTs the body to the URL and returns the response body; blocking, off the main thread only. */
    public static String exchange(String url, String contentType, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Ten-second limits on connecting and on each read make a stalled server end in an
            // exception instead of a hung thread.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws for error statuses of 400 and above, so those answers come out
            // as exceptions rather than as bodies.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                return buf.toString("UTF-8");
            }
        } finally {
            // Runs whether the exchange returned or threw, releasing the connection.
            conn.disconnect();
        }
    }
}
