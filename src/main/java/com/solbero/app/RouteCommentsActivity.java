/*
 * Shows a full-screen WebView with JavaScript enabled and loads the route's post page, whose id
 * comes from the postID extra.
 */
package com.solbero.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The comments of one route: its post page on the forum's site, opened from ShowRouteActivity
 * with the "postID" extra.
 */
public class RouteCommentsActivity extends BaseActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webComments = new WebView(this);
        webComments.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps clicked links inside this view instead of handing them to an
        // outside browser.
        webComments.setWebViewClient(new WebViewClient());
        setContentView(webComments);
        webComments.loadUrl("https://transit-one.example/?p=" + getIntent().getStringExtra("postID"));
    }
}
