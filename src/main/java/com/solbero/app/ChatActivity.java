/*
 * Hosts a chat web page inside a WebView and routes taps on its links. onCreate first checks
 * connectivity; when offline it only shows a blocking dialog that finishes the activity, leaving
 * webChat and adView null, which onPause, onResume and onDestroy check before use. Otherwise it
 * configures cookies and settings, and installs a chrome client that turns JavaScript alerts into
 * native dialogs. It also installs a view client whose shouldOverrideUrlLoading sends site links
 * to local screens or the browser, then loads the chat URL tagged with the per-install id from
 * uid. Shown toasts are kept so pause, back and destroy can cancel them.
 */
package com.solbero.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.solbero.app.model.IERoute;
import com.solbero.app.sql.RoutesSQLiteHelper;
import com.solbero.app.util.AdCreator;
import com.solbero.app.util.AppConstants;
import com.solbero.app.util.AppMenus;
import com.solbero.app.util.FontUtils;
import com.solbero.app.util.NetworkManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("NewApi")
public class ChatActivity extends BaseActivity implements AppConstants {

    private AlertDialog internetAlert = null;
    private WebView webChat;
    /**
     * Set after the first page finish, so the wait toast appears once per activity instance.
     */
    private boolean showedWaitMSG = false;
    /**
     * Created lazily on the first route link that needs a database lookup.
     */
    private RoutesSQLiteHelper rslh = null;
    /**
     * While this is false, shouldOverrideUrlLoading returns false and lets the WebView load the
     * URL itself.
     */
    private boolean clickable = true;
    /**
     * True until the first navigation the WebView reports, which is loaded in place without any
     * routing.
     */
    private boolean firstLoad = true;

    /**
     * Minimum gap in milliseconds between two handled link taps, measured with elapsedRealtime.
     */
    private final static long CLICKTHRESHOLD = 5000;
    private long mLastClickTime = 0;
    /**
     * Every toast this activity shows; entries are never removed, so cancelToasts cancels all of
     * them each time.
     */
    private List<Toast> toasts = new ArrayList<Toast>();
    /**
     * Cached per process after the first uid call; static, so shared by all instances.
     */
    private static String uniqueID;
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    private AdView adView;

    /**
     * Returns a random UUID stored once per install. The first call reads the preference file
     * whose name and key are both PREF_UNIQUE_ID. If nothing is stored, it generates a UUID and
     * saves it with apply, which writes in the background. Later calls return the cached value
     * without touching preferences, and synchronized keeps two threads from generating different
     * ids.
     */
    public synchronized static String uid(Context context) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.apply();
            }
        }
        return uniqueID;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before the connectivity check so it is ready to show; it cannot be cancelled, so
        // the only way out is OK, which finishes the activity.
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
        alert_builder.setMessage("Es necesario tener conexion a internet para poder acceder a esta función.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ChatActivity.this.finish();
                    }
                });
        internetAlert = alert_builder.create();

        // When offline no layout is inflated, so webChat and adView stay null for the rest of the
        // lifecycle.
        if (!NetworkManager.onlineCheck(this)) {
            internetAlert.show();
        } else {
            setContentView(R.layout.activity_chat);

            webChat = (WebView) findViewById(R.id.webChat);

            adView = (AdView) findViewById(R.id.adView2c);

            Button buttonForum = (Button) findViewById(R.id.buttonForum);
            // Opens the forum screen and finishes this one, so back does not return to the chat.
            buttonForum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(ChatActivity.this, DisqusActivity.class);
                    ChatActivity.this.startActivity(myIntent);
                    finish();
                }
            });

            ///------------- WEB VIEW ----------
            try {
                // Third-party cookie acceptance exists only from API 21; any failure during cookie
                // setup is ignored and loading continues.
                if (Build.VERSION.SDK_INT >= 21) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webChat, true);
                }
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
            } catch (Exception e) {
                // Do nothing
            }

            WebSettings webSettings = webChat.getSettings();
            // The same user-agent is also sent as a header on the first load below.
            webSettings.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.24 Safari/537.36");
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(false);
            // Database and DOM storage let the chat page keep its own client-side data.
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webSettings.setAllowContentAccess(true);
            }

            // Software layers apply only on API 11 through 18; failures are logged and the views
            // keep their default layer type.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
                try {
                    adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    webChat.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            webChat.requestFocusFromTouch();

            webChat.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    // Returning true tells the WebView the alert is handled; since the dialog
                    // cannot be cancelled, result.confirm in the OK handler is what lets the
                    // waiting page script continue.
                    new AlertDialog.Builder(ChatActivity.this)
                            .setTitle("Rutas GDL")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                    return true;
                }
            });

            webChat.setWebViewClient(new WebViewClient() {

                public void onPageFinished(WebView view, String url) {
                    ChatActivity.this.onChatPageFinished(view, url);
                }

                private void openBrowser(String url) {
                    // Hands the URL to whatever app handles ACTION_VIEW; with no such app the
                    // exception is logged and the tap is dropped.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        ChatActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app opens this link
                        e.printStackTrace();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The first reported navigation is loaded in this WebView and skips both
                    // throttling and routing.
                    if ( firstLoad ) {
                        view.loadUrl(url);
                        firstLoad = false;
                        return true;
                    }
                    if (clickable) {
                        clickable = false;
                        try {
                            // Taps within CLICKTHRESHOLD of the last handled one are swallowed
                            // without updating mLastClickTime: a tap handled at 10000 ms blocks
                            // one at 13000 ms, and one at 15500 ms is handled again.
                            if (SystemClock.elapsedRealtime() - mLastClickTime < CLICKTHRESHOLD) {
                                return true;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();

                            // Links to the app's own hosts, in either scheme and any letter case,
                            // are routed locally; links on the comment host load in the WebView;
                            // everything else opens outside.
                            if (StringUtils.startsWithIgnoreCase(url, "http://routes-app.example")
                                    || StringUtils.startsWithIgnoreCase(url, "http://transit-one.example")
                                    || StringUtils.startsWithIgnoreCase(url, "https://routes-app.example")
                                    || StringUtils.startsWithIgnoreCase(url, "https://transit-one.example")) {
                                Log.d("SolbeRo", "----- Rutas URL: " + url);

                                // When a # is present, the text from # to the end, so #a=1 for
                                // .../x#a=1, is passed as the params extra to ManuallySNRActivity.
                                int hashPosition = url.indexOf("#");
                                if (hashPosition != -1) {
                                    url = url.substring(hashPosition, url.length());
                                    Intent extra = new Intent(ChatActivity.this, ManuallySNRActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("params", url);
                                    extra.putExtras(bundle);
                                    ChatActivity.this.startActivity(extra);
                                    return true;
                                } else {
                                    if (url.indexOf("/rutas/") != -1) {
                                        if (rslh == null)
                                            rslh = RoutesSQLiteHelper.getInstance(ChatActivity.this);
                                        // The query string is cut off before the lookup, so
                                        // .../rutas/12?x=1 is looked up as .../rutas/12.
                                        hashPosition = url.indexOf("?");
                                        if (hashPosition != -1)
                                            url = url.substring(0, hashPosition);

                                        // A URL with no stored route opens in the browser; a match
                                        // opens ShowRouteActivity with its id and page id as
                                        // strings.
                                        IERoute rt = rslh.getRouteByURL(url);
                                        if (rt == null) {
                                            openBrowser(url);
                                            return true;
                                        } else {
                                            Intent extra = new Intent(ChatActivity.this, ShowRouteActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("routeID", String.valueOf(rt.getId()));
                                            bundle.putString("postID", String.valueOf(rt.getWpPageId()));
                                            extra.putExtras(bundle);
                                            ChatActivity.this.startActivity(extra);
                                            return true;
                                        }
                                    } else {
                                        // Own-host links outside /rutas/ open in the browser and
                                        // fall through to return true.
                                        openBrowser(url);
                                    }
                                }
                                return true;
                            } else if (StringUtils.startsWithIgnoreCase(url, "http://disqus.com")
                                    || StringUtils.startsWithIgnoreCase(url, "https://disqus.com")) {
                                // Returning false lets the WebView load the comment-host page
                                // itself.
                                return false;
                            }
                            openBrowser(url);
                            return true;
                        } finally {
                            // Runs on every return above, including the throttled one, so
                            // clickable is false only while a tap is being handled.
                            clickable = true;
                        }
                    }
                    // Reached only when clickable is false; the WebView then loads the URL itself.
                    return false;
                }
            });

            // The nick parameter is the per-install id, so each launch on this install sends the
            // same nick.
            String url = "https://routes-app.example/chat/?chatroom=routesapp&nick=" + uid(this);
            Map<String, String> headers = new Hashtable<String, String>();
            headers.put("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.24 Safari/537.36");

            String cookiesAndroid = "YOUR_SESSION_COOKIES";
            headers.put("cookie", cookiesAndroid);

            Log.d("SolbeRo", "uuu " + url);

            // The header map applies to this loadUrl call only, not to later navigations.
            webChat.loadUrl(url, headers);

            // The field is replaced by the returned view, which pause, resume and destroy later
            // act on.
            adView = AdCreator.createAdView(adView);

            FontUtils.setRobotoFont(this, (ViewGroup)getWindow().getDecorView());
        }
    }

    /**
     * Clears background drawable callbacks so the drawables no longer refer to the views.
     * Recursion descends only into views that have a background, so children of a group without
     * one are not visited. AdapterView is skipped because it does not support removeAllViews.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
                if ((view instanceof ViewGroup) && !(view instanceof AdapterView)) {
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        unbindDrawables(((ViewGroup) view).getChildAt(i));
                    }
                    ((ViewGroup) view).removeAllViews();
                }
            }
        } else {
            Log.w("SolbeRo", "unbindDrawables view is null");
        }
    }

    private void cancelToasts() {
        // Exceptions from cancel are ignored so one failing toast does not stop the rest.
        if (toasts.size() > 0) {
            for (Toast toast : toasts) {
                try {
                    Log.d("SolbeRo", "bbbb Toast cancelled.");
                    toast.cancel();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Null when the offline branch skipped setContentView.
        final View mainLayout = findViewById(R.id.layoutChat);
        if (mainLayout != null)
            unbindDrawables(mainLayout);

        cancelToasts();

        // The teardown is posted with a delay, so the main thread does not wait for it. For
        // example, a 3000 ms zoom timeout gives a 4000 ms delay.
        if (webChat != null) {
            // Wait past the zoom controls timeout before tearing down the WebView
            final long delay = ViewConfiguration.getZoomControlsTimeout() + 1000;
            try {
                webChat.setVisibility(View.GONE);
                // The Handler is created on the main thread, so the teardown also runs there; the
                // ad view is destroyed in the same delayed task, so this happens only when webChat
                // was created.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (webChat != null) {
                            ((ViewGroup) webChat.getParent()).removeView(webChat);
                            webChat.removeAllViews();
                            webChat.destroy();
                        }
                        if (adView != null) adView.destroy();
                    }
                }, delay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Ads pause before toasts are cancelled and before the superclass pause.
        if (adView != null) adView.pause();
        cancelToasts();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads resume only when online and when onCreate did not skip setup.
        if ((NetworkManager.onlineCheck(this)) && (adView != null)) {
            adView.resume();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Handle the back button
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // Back walks the page history first and finishes only when there is none; returning
            // true consumes the key so default back handling does not also run.
            if (webChat.canGoBack()) {
                webChat.goBack();
            } else {
                cancelToasts();
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onChatPageFinished(WebView view, String url) {
        if (!showedWaitMSG) {
            // Uses the application context so the toast is not tied to this activity; it is
            // recorded so it can be cancelled later.
            Toast toast = Toast.makeText(getApplicationContext(), "Por favor espera un momento...", Toast.LENGTH_LONG);
            toasts.add(toast);
            toast.show();
            showedWaitMSG = true;
        }
    }

    @Override
    public void onBackPressed() {
        cancelToasts();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_disqus, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logs the item id; the handled result comes from AppMenus.showMenu.
        Log.d("SolbeRo", String.valueOf(item.getItemId()));
        return AppMenus.showMenu(item, this);
    }
}
