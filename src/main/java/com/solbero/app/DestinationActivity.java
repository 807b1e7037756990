/*
 * Shows a map where the user picks a destination and sees the transit routes that pass near it.
 * The start point comes from the launching intent, and a previous search can come back through
 * saved state. Moving the destination, by long press or by dragging its marker, cancels pending
 * work and starts a new search. When connected, the search is a JSON request to a server;
 * otherwise it runs on routes loaded from a local SQLite database. Either result is turned into
 * names and pairs of paths, drawn in matching colors on the map and in a list. Broadcast receivers
 * track connectivity for an on-screen banner and let another component close the screen.
 */
package com.solbero.app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.solbero.GeoOperationsImpl;
import com.solbero.GeoPoint;
import com.solbero.IComplexRoute;
import com.solbero.app.model.ERouteAdapter;
import com.solbero.app.model.IERoute;
import com.solbero.app.sql.RoutesSQLiteHelper;
import com.solbero.app.util.AdCreator;
import com.solbero.app.util.AppConstants;
import com.solbero.app.util.AppMenus;
import com.solbero.app.util.ExceptionLoggingUtils;
import com.solbero.app.util.FontUtils;
import com.solbero.app.util.NetworkManager;
import com.solbero.app.util.RandomColorGenerator;
import com.solbero.util.GeoOperationUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationActivity extends BaseActivity implements AppConstants, OnMapReadyCallback {

	protected DestinationActivity activity;
	

	public static final double START_END_POINTS_OFFSET = 1E-5;
	public static final long DEFAULT_TIME_BETWEEN_LOC_UPDATES = 10000;
	// Set the minimum distance in the units of the devices
	public static final float DEFAULT_DISTANCE_BETWEEN_LOC_UPDATES = 29;
	// Zoom por defecto
	public static final int DEFAULT_ZOOM = 13;
	/**
	 * Initial capacity of the polylines list; drawRoutes adds two entries per route.
	 */
	public static final int DEFAULT_INIT_NUM_PAM = 32;
	public static final int SLIDE_ANIMATION_DURATION = 300;
	/**
	 * Default search radius; the offline search divides it by 1000, so 250 becomes 0.25.
	 */
	public static final int DEFAULT_NEAR_ROUTES_RATIO = 250;

	private GoogleMap mMap;
	/**
	 * One entry per drawn path, two per route; drawRoutes gives each an empty marker list. Null
	 * until the first result is drawn.
	 */
	private List<PolylineAndMarkers> polylines;
	/**
	 * Holds one colored TextView per found route, cleared before every new search.
	 */
	private LinearLayout rList;

	private AdView adView;

	private SharedPreferences prefs;

	private AlertDialog internetAlert = null;

	/**
	 * Bottom map padding in pixels while results are shown; onCreate raises it to 12% of the
	 * screen height when that is larger.
	 */
	public int padding_bottom = 95;

	/**
	 * Radius read from saved or intent params; -1 means none was given, and any value below 10
	 * falls back to the preference.
	 */
	private int nratio = -1;
	/**
	 * Shown only while an offline search runs; dismissed by that task or by
	 * cancelAllBackgroundTasks.
	 */
	private ProgressDialog loadingDialog = null;

	/**
	 * The draggable destination marker; removeAllPolilynes skips it so it survives every redraw.
	 */
	private Marker mSNRMarker = null;// rutas cercanas al StartNearRoute Marker
	/**
	 * Green marker at the start point parsed from the intent; the start end of the gray line.
	 */
	private Marker mStart = null;
	/**
	 * Gray line from start to destination; the old one is removed before each new one is added, so
	 * at most one exists.
	 */
	private Polyline startToEndPolyline = null;

	/**
	 * Opened in onCreate when offline, or lazily by the offline task; closed in onDestroy.
	 */
	private RoutesSQLiteHelper rslh = null;

	/**
	 * Local routes, loaded once per activity instance by the first offline search and reused by
	 * later ones.
	 */
	private List<IComplexRoute> allRoutes = null;

	/**
	 * Point of the latest search; onSaveInstanceState writes it out only when it is set.
	 */
	private LatLng loc = null;

	/**
	 * Searches started by drawNearRoutes, kept so a new search or onDestroy can cancel them.
	 */
	private List<AsyncTask<Void, Void, ?>> tasks = new ArrayList<AsyncTask<Void, Void, ?>>();

	/**
	 * Skips the toast for the first broadcast the receiver gets, so only later changes are
	 * announced.
	 */
	private boolean firstOffOnMsg = true;
	/**
	 * When true, only a Wi-Fi connection counts as online for the banner, the startup checks and
	 * the choice of search path.
	 */
	private Boolean onlyWifi = false;
	private BroadcastReceiver networkStateReceiver = null;
	private BroadcastReceiver finishReceiver = null;

	/**
	 * Set in onResume and cleared in onPause so connectivity toasts only appear while the screen
	 * is visible.
	 */
	private boolean isInForeground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// prefs must be set before getOnlyWifiPref, which reads from it.
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		onlyWifi = getOnlyWifiPref();
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder
					.setMessage(
							"No se ha detectado conexión a internet "
									+ (onlyWifi ? "a través de Wifi" : "")
									+ ". Algunas de las funciones de Rutas GDL pudieran no estar disponibles.")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			internetAlert = alertDialogBuilder.create();

			// With onlyWifi, a connection that is not Wi-Fi counts as offline here.
			if(onlyWifi? !NetworkManager.isWifiConnection(this) : !NetworkManager.onlineCheck(this)) {
				// The offline-map warning is shown once; its OK button stores the flag that
				// suppresses it afterwards.
				if (!prefs.getBoolean("firstTimeOfflineMapWarned", false)) {
					new AlertDialog.Builder(DestinationActivity.this)
							.setTitle("Rutas GDL")
							.setMessage("Es necesario conectar la App a internet por lo menos una vez para que el mapa no solo muestre una cuadr\u00edcula en el modo Sin Conexi\u00f3n.")
							.setPositiveButton(
									android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											prefs.edit()
													.putBoolean(
															"firstTimeOfflineMapWarned",
															true).commit();
										}
									}).setCancelable(false).create().show();
				}
				// Opens the database early, since offline searches will need it.
				rslh = RoutesSQLiteHelper.getInstance(this);
			}

			setContentView(R.layout.activity_destination);
			rList = (LinearLayout) findViewById(R.id.rList);

			// Look up the AdView as a resource.
			this.adView = (AdView) this.findViewById(R.id.adView);

			Resources res = getApplicationContext().getResources();
			DisplayMetrics metrics = res.getDisplayMetrics();
			int heightPixels = metrics.heightPixels;
			// Example: a 1920-pixel-high screen gives 230, which replaces 95; a 720-pixel screen
			// gives 86, so 95 stays.
			int padding = (int) (heightPixels * .12);
			padding_bottom = (padding_bottom >= padding)?padding_bottom:padding;

			// Updates the tOff banner on every connectivity broadcast: empty and transparent when
			// online, a white "offline" label otherwise.
			networkStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.w("Network Listener", "Network Type Changed");

					TextView tOff = (TextView) findViewById(R.id.tOff);
					String msg = null;
					if(onlyWifi? NetworkManager.isWifiConnection(DestinationActivity.this) : NetworkManager.onlineCheck(DestinationActivity.this)) {
						msg = "Modo En Línea";
						tOff.setText("");
						tOff.setBackgroundColor(Color.TRANSPARENT);
					} else {
						msg = "Modo Sin Conexión";
						tOff.setText("Modo Sin Conexión");
						tOff.setBackgroundColor(Color.WHITE);
					}
					// Cleared after the first broadcast, whether or not a toast was shown.
					if(!firstOffOnMsg && isInForeground) Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					firstOffOnMsg = false;
				}
			};
			IntentFilter intentFilter = new IntentFilter(
					"android.net.conn.CONNECTIVITY_CHANGE");
			this.registerReceiver(networkStateReceiver, intentFilter);

			// Lets any sender of this action close the screen; the action is checked again because
			// onReceive gets the intent as sent.
			finishReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("finish_activity_Destination")) {
						Log.i("SolbeRo", "Broadcast received, closing activity...");
						DestinationActivity.this.finish();
					}
				}
			};
			IntentFilter finishIntentFilter = new IntentFilter("finish_activity_Destination");
			this.registerReceiver(finishReceiver, finishIntentFilter);


			this.adView = AdCreator.createAdView(adView);
			FontUtils.setRobotoFont(this,
					(ViewGroup) getWindow().getDecorView());
		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes the search in the same "key=value&..." form that initialSearch parses; for
		// example nratio 500 gives "#ratio=500&lat=..&lon=..", and "#ratio" still matches because
		// keys are matched by substring.
		if (loc != null) {
			String ratio = String
					.valueOf(DestinationActivity.DEFAULT_NEAR_ROUTES_RATIO);
			// A stored radius below 10 falls back to the preference
			if (nratio < 10) {
				ratio = this.getRatioPref();
				if (ratio == null)
					ratio = String
							.valueOf(DestinationActivity.DEFAULT_NEAR_ROUTES_RATIO);
			} else {
				ratio = String.valueOf(nratio);
			}
			savedInstanceState.putString("params", "#ratio=" + ratio + "&lat="
					+ loc.latitude + "&lon=" + loc.longitude);
			Log.d("SolbeRo", "--------- onSaveInstanceState() params");
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Puts the saved params back into the intent and searches again; onMapReady also reads
		// them from the intent later.
		String params = savedInstanceState.getString("params");
		if (StringUtils.isEmpty(params) == false) {
			Log.d("SolbeRo", "--------- onRestoreInstanceState() params");
			Intent intent = this.getIntent();
			intent.putExtra("params", params);
			initialSearch();
		}
	}

	/**
	 * Returns the stored radius string, or the default when none is stored; returns null only if
	 * reading the preference throws.
	 */
	private String getRatioPref() {
		try {
			return prefs.getString("listPref",
					String.valueOf(DEFAULT_NEAR_ROUTES_RATIO));
		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}
		return null;
	}
	/**
	 * Falls back to false when reading the preference throws.
	 */
	private Boolean getOnlyWifiPref() {
		try {

			Log.d("Rutas GDL", "getOnlyWifiPref()");
			return prefs.getBoolean("onlyWifiPref", false);
		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}
		return false;
	}

	/**
	 * Clears background drawable callbacks, then recurses into children and removes them; a view
	 * without a background is skipped together with its children.
	 */
	private void unbindDrawables(View view) {
		if(view != null){
		    if (view.getBackground() != null) {
		        view.getBackground().setCallback(null);
		        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
		            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		                unbindDrawables(((ViewGroup) view).getChildAt(i));
		            }
		            ((ViewGroup) view).removeAllViews();
		        }
		    }
		} else Log.w("SolbeRo", "unbindDrawables view is null");
	}

	@Override
	protected void onDestroy() {
		Log.d("SolbeRo", "onDestroy()");
		if(networkStateReceiver != null) this.unregisterReceiver(networkStateReceiver);
		if(finishReceiver != null) this.unregisterReceiver(finishReceiver);
		cancelAllBackgroundTasks();
		if (rslh != null)
			rslh.close();

		// Removes the markers of every drawn path, then drops the list.
		if (polylines != null) {

			for (PolylineAndMarkers pam : polylines) {
				for (Marker m : pam.getMarkers()) {
					m.remove();
				}
			}
			polylines = null;
		}
		View rl = this.findViewById(R.id.relativeLayoutSNR);
		if (rl != null)
			unbindDrawables(rl);

		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		System.gc();
	}

	/** Called when leaving the activity */
	@Override
	protected void onPause() {
		Log.d("SolbeRo", "onPause()");
		isInForeground = false;
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/** Called when the activity is going to resume */
	@Override
	protected void onResume() {
		Log.d("SolbeRo", "onResume()");
		super.onResume();
		isInForeground = true;

		setUpMapIfNeeded();
		// The ad resumes only when a connection is found, regardless of onlyWifi.
		if (NetworkManager.onlineCheck(this) && this.adView != null) {
			this.adView.resume();
		}
	}

	/**
	 * Initializes the maps library, then asks the fragment for the map asynchronously; onMapReady
	 * receives it and does the setup. Both failures are only logged.
	 */
	private void setUpMapIfNeeded() {
		try {
			MapsInitializer.initialize(this);
		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}
		try {
			// Do a null check to confirm that we have not already instantiated
			// the map.
			if (mMap == null) {
				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map);
				mapFragment.getMapAsync(this);

			}

		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}

	}

	/**
	 * Adds the start marker from the "startLoc" extra, centers the camera, places the draggable
	 * destination marker and wires the two gestures that trigger a new search. Without a start
	 * location the activity is finished.
	 */
	private void setUpMap() throws Exception {

		Log.d("SolbeRo",
				"******************************************************************* setUpMap()");

		mMap.getUiSettings().setMyLocationButtonEnabled(false);

		// Fixed initial center for the camera and the destination marker.
		final LatLng center = new LatLng(20.67359, -103.343803);

		String sloc = getIntent().getStringExtra("startLoc");

		if (!StringUtils.isEmpty(sloc)) {
			// Expects "lat,lon", for example "20.6,-103.3" splits into two doubles.
			String[] startLatLon = StringUtils.split(sloc, ",");
			LatLng startPosition = new LatLng(Double.parseDouble(startLatLon[0]),
					Double.parseDouble(startLatLon[1]));

			mStart = mMap.addMarker(new MarkerOptions()
					.position(startPosition)
					.title("Inicio Recorrido")
					.icon(BitmapDescriptorFactory
							.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
			mStart.showInfoWindow();
		} else {
			System.out
					.println("xxxxxxxxxx finish()");
			finish();
		}

		try {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, DEFAULT_ZOOM));
		} catch (Exception e) {
			e.printStackTrace();
		}

		mSNRMarker = mMap.addMarker(new MarkerOptions().position(center)
				.draggable(true)
				.title("Destino")
		);
		// A long press moves the destination to the pressed point, redraws the gray line and
		// searches around it.
		mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

			@Override
			public void onMapLongClick(LatLng startPos) {
				try {

					if (startToEndPolyline != null)
						startToEndPolyline.remove();

					startToEndPolyline = mMap.addPolyline(new PolylineOptions()
							.add(mStart.getPosition(), startPos).width(5)
							.color(Color.GRAY).geodesic(true)

							);
					mSNRMarker.setPosition(startPos);
					drawNearRoutes(startPos);
				} catch (Exception e) {
					ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				}

			}
		});
		mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

			@Override
			public void onMarkerDragStart(Marker marker) {
			}

			@Override
			public void onMarkerDrag(Marker marker) {
			}

			@Override
			public void onMarkerDragEnd(Marker marker) {

				// Only drags of the destination marker trigger a search.
				if (marker.equals(mSNRMarker)) {
					try {
						LatLng newPos = marker.getPosition();

						if (startToEndPolyline != null)
							startToEndPolyline.remove();

						startToEndPolyline = mMap.addPolyline(
								new PolylineOptions()

										.add(mStart.getPosition(), newPos)
										.width(5).color(Color.GRAY)
										.geodesic(true)

								);
						drawNearRoutes(newPos);
					} catch (Exception e) {
						ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
					}
				}
			}
		});

	}

	/**
	 * Parses the "params" extra as "key=value" pairs joined by "&". Keys are matched by
	 * case-insensitive substring, so "#ratio" sets nratio and "lat" and "lon" give the point. The
	 * destination marker is moved there and a search is started.
	 */
	private void initialSearch() {
		// 1. Recuperando el Intent
		Intent intent = this.getIntent();
		// 2. Recuperando la coordenada pasada
		String locs = intent.getStringExtra("params");

		if (StringUtils.isEmpty(locs) == false) {
			try {

				Log.d("SolbeRo", "+++++++++++++++++++++++" + locs);

				String ilat = null;
				String ilon = null;
				String[] keyValue = null;
				String key = null;
				String value = null;
				String[] params = StringUtils.split(locs, "&");
				for (int i = 0; i < params.length; i++) {
					keyValue = StringUtils.split(params[i], "=");
					key = keyValue[0];
					// A pair without "=" throws here; the outer catch then abandons the whole
					// search.
					value = keyValue[1];
					if (StringUtils.containsIgnoreCase(key, "ratio")) {
						try {
							// A non-numeric radius leaves nratio unchanged.
							nratio = Integer.parseInt(value);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (StringUtils.containsIgnoreCase(key, "lat")) {
						ilat = value;
					}
					if (StringUtils.containsIgnoreCase(key, "lon")) {
						ilon = value;
					}
				}

				Log.d("SolbeRo", "+++++++++++++++++++++++ lat: "
						+ ilat);
				Log.d("SolbeRo", "+++++++++++++++++++++++ lon: "
						+ ilon);
				// A missing lat or lon makes parseDouble throw, so nothing is drawn.
				LatLng startPos = new LatLng(Double.parseDouble(ilat),
						Double.parseDouble(ilon));

				Log.d("SolbeRo", "+++++++++++++++++++++++ loc: "
						+ startPos);
				mSNRMarker.setPosition(startPos);
				drawNearRoutes(startPos);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public void onMapReady(GoogleMap mMap) {
		this.mMap = mMap;

		try {
			setUpMap();
			this.initialSearch();
		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}
	}

	/**
	 * Cancels tasks that are still running, drops every task from the list, finished ones too, and
	 * dismisses the loading dialog.
	 */
	private void cancelAllBackgroundTasks() {

		Iterator<AsyncTask<Void, Void, ?>> it = tasks.iterator();
		AsyncTask<Void, Void, ?> tmp = null;
		while (it.hasNext()) {
			tmp = it.next();
			if (tmp.getStatus().equals(AsyncTask.Status.RUNNING)) {
				tmp.cancel(true);
			}
			it.remove();
		}
		if (loadingDialog != null) loadingDialog.dismiss();
	}

	/**
	 * Records the point, clears the previous results, pans to the point and cancels older searches
	 * before starting one, so a late result cannot draw over a newer one.
	 */
	private void drawNearRoutes(LatLng loc) {
		this.loc = loc;
		removeAllPolilynes();
		mMap.animateCamera(CameraUpdateFactory.newLatLng(loc));

		this.cancelAllBackgroundTasks();

		// The online path uses NetworkManager.isConnected unless onlyWifi; the offline path shows
		// a progress dialog that the task dismisses.
		if(onlyWifi? NetworkManager.isWifiConnection(DestinationActivity.this) : NetworkManager.isConnected()) {
			GetNearRoutesJSONTask jtask = new GetNearRoutesJSONTask(
					new String[]{String.valueOf(loc.latitude), String.valueOf(loc.longitude)});
			jtask.execute();
			tasks.add(jtask);
		} else {
			loadingDialog = ProgressDialog.show(this, "Calculando", "Calculando rutas cercanas...");
			GetNearRoutesFromSQLLite lrtask = new GetNearRoutesFromSQLLite(
					new String[]{String.valueOf(loc.latitude), String.valueOf(loc.longitude)});

			lrtask.execute();
			tasks.add(lrtask);
		}

	}

	/**
	 * Resets the map padding, empties the route list and removes every drawn path and its markers
	 * except the destination marker; failures are only logged.
	 */
	private void removeAllPolilynes() {
		try {

			mMap.setPadding(0, 0, 0, 0);
			rList.removeAllViews();
			if (polylines != null) {
				for (PolylineAndMarkers pam : polylines) {
					pam.getPolyline().remove();
					for (Marker m : pam.getMarkers()) {
						if (!m.equals(mSNRMarker))
							m.remove();
					}
				}
				polylines.clear();
			}

		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_snr, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("SolbeRo", String.valueOf(item.getItemId()));

		return AppMenus.showMenu(item, this);
	}

	/**
	 * Fetches near routes from the server for one point; the radius is picked as in
	 * onSaveInstanceState and sent with the coordinates.
	 */
	final class GetNearRoutesJSONTask extends
			AsyncTask<Void, Void, String> {

		private Exception doInBackgroundException = null;

		private String[] loc = null;

		public GetNearRoutesJSONTask(String[] loc) {

			this.loc = loc;

		}

		@Override
		protected String doInBackground(Void... unused) {

			// cancel(true) interrupts the worker thread, so these checks end the work early with
			// no result.
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}

			String content = null;
			try {
				if (loc != null && loc.length >= 2) {

					String ratio = String
							.valueOf(DestinationActivity.DEFAULT_NEAR_ROUTES_RATIO);
					if (nratio < 10) {
						ratio = DestinationActivity.this.getRatioPref();
						if (ratio == null)
							ratio = String
									.valueOf(DestinationActivity.DEFAULT_NEAR_ROUTES_RATIO);
					} else {
						ratio = String.valueOf(nratio);
					}

					if (Thread.currentThread().isInterrupted()) {
						return null;
					}
					String requestStr = "http://transit.example/mapas/getNearRoutesJSON.php?lat="
							+ loc[0] + "&lon=" + loc[1] + "&ratio=" + ratio
							+ "&h=app";
					content = DestinationActivity.this
							.doGetRequest(requestStr);
				}
			} catch (MalformedURLException e) {
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				doInBackgroundException = e;
			} catch (IOException e) {
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				doInBackgroundException = e;
			} catch (Exception e) {
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				doInBackgroundException = e;
			}

			return (content);
		}

		@Override
		protected void onPostExecute(String result) {
			// A cancelled task does not reach onPostExecute, so stale results are never drawn; a
			// null body is ignored by drawResultsFromJson.
			if (doInBackgroundException == null) {
				drawResultsFromJson(result);
			} else {
				System.err.println("There was an exception in doInBackground(): " + doInBackgroundException.getLocalizedMessage());
			}
			doInBackgroundException = null;
		}
	}

	/**
	 * Finds near routes from the local database: loads and caches all active routes once, then
	 * asks GeoOperationsImpl for those within the radius of the point.
	 */
	final class GetNearRoutesFromSQLLite extends
			AsyncTask<Void, Void, Map<Integer, IComplexRoute>> {

		private Exception doInBackgroundException = null;

		private String[] loc = null;

		public GetNearRoutesFromSQLLite(String[] loc) {

			this.loc = loc;

		}

		@Override
		protected Map<Integer, IComplexRoute> doInBackground(Void... unused) {

			if (Thread.currentThread().isInterrupted()) {
				return null;
			}

			if (loc != null && loc.length >= 2) {
				try {
					if (DestinationActivity.this.allRoutes == null) {

						if (rslh == null)
							rslh = RoutesSQLiteHelper
									.getInstance(DestinationActivity.this);

						if (Thread.currentThread().isInterrupted()) {
							return null;
						}

						List<IERoute> allDbRoutes = rslh.getAllActiveRoutes(1);

						if (Thread.currentThread().isInterrupted()) {
							return null;
						}

						// Each database route is wrapped in an ERouteAdapter so it can be passed
						// as an IComplexRoute.
						List<IComplexRoute> allr = new ArrayList<IComplexRoute>(
								280);
						for (IERoute r : allDbRoutes) {
							allr.add(new ERouteAdapter(r));
						}

						DestinationActivity.this.allRoutes = allr;
						if (Thread.currentThread().isInterrupted()) {
							return null;
						}

					}

					String ratio = String
							.valueOf(DestinationActivity.DEFAULT_NEAR_ROUTES_RATIO);
					if (nratio < 10) {
						ratio = DestinationActivity.this.getRatioPref();
						if(ratio == null) ratio = String.valueOf(DEFAULT_NEAR_ROUTES_RATIO);
					} else {
						ratio = String.valueOf(nratio);
					}

					// Radius in meters converted to kilometers
					double r = Double.parseDouble(ratio) / 1000;

					return GeoOperationsImpl.getNearRoutes(new GeoPoint(
							Double.parseDouble(loc[0]), Double
							.parseDouble(loc[1])),allRoutes , r);
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
					doInBackgroundException = e;
				}
			}

			return null;

		}

		@Override
		protected void onPostExecute(Map<Integer, IComplexRoute> result) {
			// The dialog is dismissed whether the search succeeded or failed.
			if (loadingDialog != null) loadingDialog.dismiss();
			if (doInBackgroundException == null) {
				// Clears again in case anything was drawn while this task ran.
				removeAllPolilynes();
				drawResultsFromDB(result);
			} else {
				System.err
						.println("There was an exception in GetNearRoutesFromSQLLite doInBackground(): "
								+ doInBackgroundException.getMessage());
				Toast.makeText(
						DestinationActivity.this.getApplicationContext(),
						"There was an exception in doInBackground() querying local db: " + doInBackgroundException.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
			doInBackgroundException = null;
		}
	}

	/**
	 * Turns each route into its name and two paths, from getRoute and getRoute2, in the map's
	 * value order, so route i owns paths 2i and 2i + 1 as drawRoutes expects. A null map draws
	 * nothing.
	 */
	protected void drawResultsFromDB(Map<Integer, IComplexRoute> nearFromDB) {
		if (nearFromDB == null)
			return;
		List<String> names = new ArrayList<String>();
		List<List<LatLng>> paths = new ArrayList<List<LatLng>>();
		for (IComplexRoute route : nearFromDB.values()) {
			names.add(route.getName());
			for (List<GeoPoint> points : Arrays.asList(route.getRoute(), route.getRoute2())) {
				List<LatLng> path = new ArrayList<LatLng>();
				for (GeoPoint p : points) {
					path.add(new LatLng(p.getLat(), p.getLon()));
				}
				paths.add(path);
			}
		}
		drawRoutes(names, paths);
	}

	protected void drawResultsFromJson(String result) {
		// No answer draws nothing, as in the sibling screens.
		if (StringUtils.isEmpty(result))
			return;
		try {
			// Expects an object whose "routes" array holds entries with "name", "encodedPath" and
			// "encodedPath2"; a missing key throws JSONException, which is logged and nothing is
			// drawn.
			JSONArray routes = new JSONObject(result).getJSONArray("routes");
			List<String> names = new ArrayList<String>();
			List<List<LatLng>> paths = new ArrayList<List<LatLng>>();
			for (int i = 0; i < routes.length(); i++) {
				JSONObject route = routes.getJSONObject(i);
				names.add(route.getString("name"));
				for (String key : new String[] { "encodedPath", "encodedPath2" }) {
					List<LatLng> path = new ArrayList<LatLng>();
					// decodeRoute then decodeGPolyline yield [lat, lon] pairs that become the
					// path's points.
					for (Double[] p : GeoOperationUtils.decodeGPolyline(GeoOperationUtils
							.decodeRoute(route.getString(key)))) {
						path.add(new LatLng(p[0], p[1]));
					}
					paths.add(path);
				}
			}
			drawRoutes(names, paths);
		} catch (JSONException e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}
	}

	/**
	 * Draws route i, named names.get(i), along paths 2i and 2i + 1 in a color of its own, and
	 * lists its name in that color.
	 */
	private void drawRoutes(List<String> names, List<List<LatLng>> paths) {
		// With no names only the "none found" toast is shown and the map is left unchanged.
		if (names.isEmpty()) {
			Toast.makeText(this, "No se encontraron rutas cercanas.", Toast.LENGTH_SHORT).show();
			return;
		} else if (names.size() == 1) {
			Toast.makeText(this, "Se encontró 1 ruta.", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "Se encontraron " + names.size() + " rutas.", Toast.LENGTH_LONG).show();
		}
		// One color more than routes is requested; only indices 0 to size - 1 are used.
		Integer[] colors = RandomColorGenerator.generateColorsArray(names.size() + 1);
		if (polylines == null) {
			polylines = new ArrayList<PolylineAndMarkers>(DEFAULT_INIT_NUM_PAM);
		}
		for (int i = 0; i < names.size(); i++) {
			// For i = 1 this takes paths 2 and 3, both drawn in colors[1].
			for (List<LatLng> path : paths.subList(2 * i, 2 * i + 2)) {
				Polyline line = mMap.addPolyline(new PolylineOptions().addAll(path)
						.color(colors[i]).width(8f).visible(true));
				polylines.add(new PolylineAndMarkers(line, new ArrayList<Marker>()));
			}
			TextView name = new TextView(this);
			name.setText((i + 1) + ") " + names.get(i));
			name.setTextColor(Color.WHITE);
			name.setBackgroundColor(colors[i]);
			rList.addView(name);
		}
		// Adds the bottom padding only while results are shown; removeAllPolilynes resets it to
		// zero.
		mMap.setPadding(0, 0, 0, padding_bottom);
	}
}
