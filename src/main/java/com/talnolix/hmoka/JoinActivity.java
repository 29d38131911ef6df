/*
 * Each creation inflates the join layout and loads the given page in its WebView with JavaScript
 * on.
 */
package com.talnolix.hmoka;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import common.BaseActivity;

/**
 * Opens the join and find-id pages that MainActivity hands it as "url".
 */
public class JoinActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
