/*
 * Keeps one lazily created OkHttpClient for the whole process. It also builds requests that carry
 * the app's fixed user agent, cookie and connection headers, leaving gzip to OkHttp by default.
 */
package com.solbero.app;

import android.app.Application;

import com.solbero.app.util.AppConstants;

import java.net.URI;
import java.net.URISyntaxException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Holds the HTTP client that every activity shares, and builds the app's requests to its server.
 */
public class SolbeRoApplication extends Application implements AppConstants {

    private OkHttpClient client = null;

    /**
     * Synchronized so that two threads asking at the same moment cannot each create a client.
     */
    public synchronized OkHttpClient getHttpClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public Request buildRequest(String url) throws URISyntaxException {
        return buildRequest(url, true);
    }

    /**
     * OkHttp asks for gzip and unzips the answer itself; a request that is not gzipped asks for
     * the plain body instead.
     */
    public Request buildRequest(String url, Boolean gzipped) throws URISyntaxException {
        // The URI is parsed only so a malformed address throws URISyntaxException before any
        // request is built; the object itself is dropped.
        new URI(url);
        Request.Builder builder = new Request.Builder().url(url)
                .header("User-Agent", AGENT)
                .header("Cookie", COOKIE)
                .header("Connection", KEEP_ALIVE ? "keep-alive" : "close");
        if (!gzipped) {
            builder.header("Accept-Encoding", "identity");
        }
        return builder.build();
    }
}
