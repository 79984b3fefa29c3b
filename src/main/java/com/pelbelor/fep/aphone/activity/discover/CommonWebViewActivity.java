/*
 * Opens one url full-screen: start puts the url in the intent under EXTRA_URL, and onCreate builds
 * a WebView as the whole content view and loads that url.
 */
package com.pelbelor.fep.aphone.activity.discover;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import zhl.common.base.BaseActivity;

/**
 * A web page in a web view: the url it is started with.
 */
public class CommonWebViewActivity extends BaseActivity {
    public static final String EXTRA_URL = "url";

    public static void start(Context context, String url, boolean keepTitle) {
        Intent intent = new Intent(context, CommonWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // A plain WebViewClient makes links open inside this web view instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
