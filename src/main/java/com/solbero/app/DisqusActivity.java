/*
 * Shows a web comment page in a WebView and turns taps on its links into app screens. Links on the
 * two site hosts are routed: a hash fragment goes to ManuallySNRActivity, and a /rutas/ path found
 * in the routes database goes to ShowRouteActivity. Comment-service links stay in the view, and
 * any other link opens in an outside app. onCreate builds the page only when online; otherwise it
 * only shows a dialog that finishes the activity, so webDisqus and adView stay null. Toasts are
 * collected so that pause, back and destroy can cancel them.
 */
package com.solbero.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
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

import org.apache.commons.lang3.StringUtils;

@SuppressLint("NewApi")
public class DisqusActivity extends BaseActivity implements AppConstants {
	/**
	 * Minimum gap in milliseconds, measured with elapsedRealtime, between two routed link taps; a
	 * tap inside the gap is swallowed.
	 */
	private static final long CLICKTHRESHOLD = 5000;
	private WebView webDisqus;
	private AdView adView;
	private SharedPreferences prefs;

	private AlertDialog internetAlert = null;
	private boolean showedWaitMSG = false;
	private RoutesSQLiteHelper rslh = null;
	/**
	 * Cleared while a tap is routed and set back in the finally block.
	 */
	private boolean clickable = true;
	/**
	 * The first URL change is loaded inside the view instead of being routed.
	 */
	private boolean firstLoad = true;
	private long mLastClickTime = 0;
	/**
	 * Every toast shown is kept here; the list is never cleared.
	 */
	private List<Toast> toasts = new ArrayList<Toast>();

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The dialog cannot be cancelled and its OK button finishes the activity, so an offline
		// user can only leave.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Es necesario tener conexion a internet para poder acceder a esta función.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				DisqusActivity.this.finish();
			}
		});
		internetAlert = builder.create();

		// When offline no layout is set, so the views below are never looked up.
		if (!NetworkManager.onlineCheck(this)) {
			internetAlert.show();
		} else {

			setContentView(R.layout.activity_disqus);
			webDisqus = (WebView) findViewById(R.id.disqus);

			adView = (AdView) findViewById(R.id.adView2);

			final Button btnChat = (Button) findViewById(R.id.buttonChat);
			btnChat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Intent intent = new Intent(DisqusActivity.this, ChatActivity.class);
					startActivity(intent);
					finish();
				}
			});

			//cookies
			try {
				// Third-party cookies are set only on API 21 and up; any failure is ignored so
				// cookie setup cannot stop onCreate.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					CookieManager.getInstance().setAcceptThirdPartyCookies(this.webDisqus, true);
				}
				CookieManager.getInstance().setAcceptCookie(true);
			} catch (Exception x) {
			}

			final WebSettings webSettings = webDisqus.getSettings();
			// A desktop user agent, also sent as a header on the first load below.
			final String ua = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.24 Safari/537.36";
			webSettings.setUserAgentString(ua);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

			webSettings.setDatabaseEnabled(true);
			webSettings.setDomStorageEnabled(true);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				webSettings.setAllowContentAccess(true);
			}

			// Software layers are used only from API 11 up to, but not including, API 19.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
				try {
					adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					webDisqus.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				} catch (final Exception x) {
					x.printStackTrace();
				}
			}

			webDisqus.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
					// The page's alert text is shown in a native dialog; result.confirm runs only
					// on OK, and returning true tells the WebView the alert is handled.
					new AlertDialog.Builder(DisqusActivity.this)
					.setTitle("Rutas GDL")
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							result.confirm();
						}
					})
					.setCancelable(false)
					.create()
					.show();

					return true;
				};
			});
			webDisqus.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(final WebView view, final String url) {
					onDisqusPageFinished(view, url);
				}

				// If no installed app handles the ACTION_VIEW intent, the error is logged and the
				// link is dropped.
				private void openBrowser(final String url) {
					final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(i);
					} catch (final ActivityNotFoundException e) {
						// No installed app opens this link
						e.printStackTrace();
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
					// The first override loads the URL in the view itself and returns true, so
					// this link skips all routing.
					if (firstLoad) {
						view.loadUrl(url);
						firstLoad = false;

						return true;
					} else {
						if (clickable) {
							clickable = false;
							try {

								//threshold
								if (SystemClock.elapsedRealtime() - mLastClickTime < CLICKTHRESHOLD) {
									return true;
								}
								mLastClickTime = SystemClock.elapsedRealtime();

								//unhandled URLS
								if (!StringUtils.startsWithIgnoreCase(url, "http://transit-one.example") && !StringUtils.startsWithIgnoreCase(url, "http://transit-two.example") && !StringUtils.startsWithIgnoreCase(url, "https://transit-one.example") && !StringUtils.startsWithIgnoreCase(url, "https://transit-two.example")) {
									//DISQUS
									if (StringUtils.startsWithIgnoreCase(url, "http://disqus.com") || StringUtils.startsWithIgnoreCase(url, "https://disqus.com")) {
										return false;
									}
									//OTHER LINKS
									openBrowser(url);
									return true;
								}
								//site links
								Log.d("SolbeRo", "----- Rutas URL: " + url);

								// try to hand link manually
								final int hashPosition = url.indexOf("#");
								if (hashPosition != -1) {
									final String command = url.substring(hashPosition, url.length());
									final Intent showOrMoreRouteIntent = new Intent(DisqusActivity.this, ManuallySNRActivity.class);
									final Bundle b = new Bundle();

									b.putString("params", command);
									showOrMoreRouteIntent.putExtras(b);

									startActivity(showOrMoreRouteIntent);
									return true;
								}

								// A site link with no hash and no /rutas/ in it opens outside the
								// app.
								if (!url.contains("/rutas/")) {
									//show by default
									openBrowser(url);
									return true;
								}

								// The database helper is fetched on the first route link and then
								// reused.
								if (rslh == null) {
									rslh = RoutesSQLiteHelper.getInstance(DisqusActivity.this);
								}

								// The query string is cut before the lookup: ".../rutas/x/?a=1" is
								// looked up as ".../rutas/x/".
								String cleanUrl = url;
								final int quesPos = url.indexOf("?");
								if (quesPos != -1) {
									cleanUrl = url.substring(0, quesPos);
								}
								final IERoute rDAO = rslh.getRouteByURL(cleanUrl);

								// An unknown route opens the cut URL outside the app.
								if (rDAO == null) {
									openBrowser(cleanUrl);
									return true;
								}

								final Intent showOrMoreRouteIntent = new Intent(DisqusActivity.this, ShowRouteActivity.class);
								final Bundle b = new Bundle();

								b.putString("routeID", String.valueOf(rDAO.getId()));
								b.putString("postID", String.valueOf(rDAO.getWpPageId()));
								showOrMoreRouteIntent.putExtras(b);

								startActivity(showOrMoreRouteIntent);
								return true;
							} finally {
								clickable = true;
							}
						}
						// Reached only when clickable is false, which lets the WebView load the
						// URL.
						return false;
					}

				}
			});
			// These headers go only with this first loadUrl, not with later navigation.
			final Map<String, String> extraHeaders = new Hashtable<String, String>();
			extraHeaders.put("user-agent", ua);
			final String c = "COOKIE_HEADER_PLACEHOLDER";
			extraHeaders.put("cookie", c);

			webDisqus.loadUrl("https://transit-one.example/mapas/cidulao.html?", extraHeaders);

			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The notice shows until OK is tapped once; that choice is stored in the default
			// preferences.
			if (!prefs.getBoolean("urgenciasAgreement", false)) {
				new AlertDialog.Builder(this).setTitle("Rutas GDL")
				.setMessage("Este no es un servicio de urgencias. Por favor, pregunta con tiempo.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						prefs.edit().putBoolean("urgenciasAgreement", true).apply();
					}
				})
				.setCancelable(false)
				.create()
				.show();
			}

			// adView is replaced by the view AdCreator.createAdView returns, which the lifecycle
			// methods then pause, resume and destroy.
			adView = AdCreator.createAdView(adView);


			//fonts
			final ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
			// Applied to the whole decor view after the layout is set.
			FontUtils.setRobotoFont(this, rootView);

		}
	}

	/**
	 * Detaches background drawable callbacks down the tree. AdapterView is skipped because its
	 * removeAllViews throws.
	 */
	private void unbindDrawables(final View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
				// children are only unbound when this view has a background
				if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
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

	/**
	 * Each cancel is wrapped on its own, so one failure does not skip the rest.
	 */
	private void cancelToasts() {
		if (toasts.size() > 0) {
			for (final Toast toast : toasts) {
				try {
					Log.d("SolbeRo", "bbbb Toast cancelled.");
					toast.cancel();
				} catch (final Exception e) {
					// swallow
				}
			}
		}
	}

	@Override
	public void onDestroy() {

		// Views are unbound before super.onDestroy runs.
		final View fl = findViewById(R.id.relativeLayoutDisqus);
		if (fl != null) {
			unbindDrawables(fl);
		}

		cancelToasts();

		if (webDisqus != null) {
			// Waits for the built-in zoom controls enabled in onCreate to time out, plus one
			// second; a 3000 ms timeout gives a 4000 ms delay.
			final long delay = ViewConfiguration.getZoomControlsTimeout() + 1000;
			try {
				// Hidden at once, while its removal waits for the delay.
				webDisqus.setVisibility(View.GONE);

				// Posted with the delay, so the UI thread does not wait for the teardown.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Fields are checked again because the runnable runs after the activity is
						// gone.
						if (webDisqus != null) {
							((ViewGroup) webDisqus.getParent()).removeView(webDisqus);
							webDisqus.removeAllViews();
							webDisqus.destroy();
						}
						if (adView != null) {
							adView.destroy();
						}
					}
				}, delay);
			} catch (final Exception x) {
				x.printStackTrace();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		cancelToasts();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The ad resumes only when the network check passes.
		if (NetworkManager.onlineCheck(this) && adView != null) {
			adView.resume();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back first walks the WebView history; with no history left it cancels toasts and
		// finishes. Either way the key is consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (webDisqus.canGoBack()){
					webDisqus.goBack();
				}else {
					cancelToasts();
					finish();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void onDisqusPageFinished(final WebView view, final String url) {
		// The wait toast shows only after the first page finishes, never again for this activity.
		if (!showedWaitMSG) {
			final Toast toast = Toast.makeText(this, "Por favor espera un momento...", Toast.LENGTH_LONG);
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
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_disqus, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Logs the item id; AppMenus.showMenu decides the action and the return value.
		Log.d("SolbeRo", String.valueOf(item.getItemId()));
		return AppMenus.showMenu(item, DisqusActivity.this);
	}
}
