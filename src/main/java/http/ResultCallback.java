package http;

/**
 * Receives an HttpTask's response body on the main thread.
 */
public interface ResultCallback {
    void onResult(String action, String result);
}
