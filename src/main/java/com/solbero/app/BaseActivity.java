/*
 * Shared activity base that fetches text over HTTP with the application's OkHttpClient. onCreate
 * copies the client from the application object into a protected field. Each GET helper builds its
 * Request through the application, wraps URI errors as IOException, and runs the call
 * synchronously on the caller's thread. Callers must therefore use the helpers only after
 * onCreate.
 */
package com.solbero.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;

import com.solbero.app.util.AppConstants;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class BaseActivity extends AppCompatActivity implements AppConstants {

    /**
     * Null until onCreate sets it; the request helpers dereference it, so calling them earlier
     * throws.
     */
    protected OkHttpClient client = null;

    protected Request buildRequest(String url) throws URISyntaxException {
        return ((SolbeRoApplication) getApplication()).buildRequest(url);
    }
    protected Request buildRequest(String url, Boolean gzipped) throws URISyntaxException {
        return ((SolbeRoApplication) getApplication()).buildRequest(url, gzipped);
    }

    protected String doGetRequest(String url) throws IOException {
        return doGetRequest(url, true);
    }

    protected String doGetRequest(String url, Boolean gzipped) throws IOException {
        Request request;
        try {
            request = buildRequest(url, gzipped);
        } catch ( URISyntaxException use) {
            throw new IOException(use);
        }

        return client.newCall(request).execute().body().string();
    }

    /**
     * Retries only on SocketTimeoutException; any other IOException escapes at once. With maxRetry
     * 3, timeouts on tries 1 and 2 are logged and tried again, and a timeout on try 3 is rethrown.
     * With maxRetry 0 or less the loop never runs and null is returned.
     */
    protected String doGetRequestWR(String url, Boolean gzipped, int maxRetry) throws IOException {
        Request request;
        try {
            request = buildRequest(url, gzipped);
        } catch ( URISyntaxException use) {
            throw new IOException(use);
        }

        // The same Request object is sent on each try.
        for (int requestCount = 1; requestCount <= maxRetry; requestCount++) {
            try {
                return client.newCall(request).execute().body().string();
            } catch ( SocketTimeoutException ste ) {
                if ( requestCount == maxRetry )
                    throw ste;
                ste.printStackTrace();
            }
        }
        return null;
    }

    protected String doGetRequestWR(String url, int maxRetry) throws IOException {
        return doGetRequestWR(url, true, maxRetry);
    }

    @TargetApi(11)
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // The four-argument super method exists only from API 11, so older devices use the
        // three-argument form and parent is dropped.
        if (Build.VERSION.SDK_INT >= 11)
            return super.onCreateView(parent,name,context,attrs);
        else
            return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        client = ((SolbeRoApplication)getApplication()).getHttpClient();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
