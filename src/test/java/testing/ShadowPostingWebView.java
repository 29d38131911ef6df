/*
 * Shadows WebView so a test can read the URL and body of the latest postUrl call, and how many
 * calls came in.
 */
package testing;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow records loadUrl only; this one records postUrl too. */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    public String lastPostedUrl;
    public String lastPostedData;
    public int posts;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostedUrl = url;
        // Decodes with the default charset, and a null body throws here.
        lastPostedData = new String(postData);
        posts++;
    }
}
