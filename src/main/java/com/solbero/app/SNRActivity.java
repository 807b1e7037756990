/*
 * Shows a map that finds the transit routes near the device and draws them. Fused location fixes
 * from the GoogleApiClient go through handleNewLocation, which skips small moves, into
 * drawNearRoutes. That method runs a web query when the network is up, or a search of the local
 * SQLite routes when offline. Either result clears the map and draws each route's two paths as
 * polylines with arrow and start/end markers, plus one checkbox per route that shows that route
 * alone. The client connects in onStart and disconnects in onStop, updates run between
 * onResume/onConnected and onPause, and the map, polylines, checkbox list and current location are
 * shared by the callbacks and both background tasks.
 */
package com.solbero.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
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
import com.solbero.app.util.MathUtils;
import com.solbero.app.util.NetworkManager;
import com.solbero.app.util.RandomColorGenerator;
import com.solbero.util.GeoOperationUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own Play services connection callback, fused location listener and map-ready
 * callback, so every asynchronous result comes back to methods of this class on the main thread.
 */
public class SNRActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener, AppConstants,
		OnMapReadyCallback {

	protected SNRActivity activity;
	/**
	 * Set in onResume and cleared in onPause; the network receiver reads it so it shows no toast
	 * while the activity is not visible.
	 */
	private boolean isInForeground;
	private Context mContext;
	private AdView adView;
	/**
	 * Routes loaded from SQLite and wrapped as IComplexRoute; filled once by the offline task and
	 * then reused by later offline searches.
	 */
	private List<IComplexRoute> allRoutes;

	public static final int DEFAULT_ZOOM = 13;

	/**
	 * Offset in degrees between a path's first or last point and its start or end marker.
	 */
	public static final double START_END_POINTS_OFFSET = 0.00001;

	/**
	 * Default search radius; the same number is sent as-is to the server and divided by 1000 for
	 * the local search.
	 */
	public static final int DEFAULT_NEAR_ROUTES_RATIO = 250;

	public static final int SLIDE_ANIMATION_DURATION = 300;
	/**
	 * Used both as the starting capacity of the polylines list and as the step, in points, between
	 * arrow markers on a path.
	 */
	public static final int DEFAULT_INIT_NUM_PAM = 32;
	private ImageButton hideButton = null;
	private ImageButton showButton = null;
	private LinearLayout rList;
	private ScrollView sVList;
	private AlertDialog gpsDialog;
	/**
	 * Each entry is one drawn polyline with its own arrow and start/end markers; every route adds
	 * two entries, one per path.
	 */
	private List<PolylineAndMarkers> polylines;
	private Typeface robotoTypeFace;
	private Bitmap arrowBitmap, startPointBitmap, endPointBitmap;
	private Button gotoButton = null;
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	/**
	 * Built in onCreate; drawNearRoutes does not open the progress dialog while this alert is
	 * showing.
	 */
	private AlertDialog internetAlert = null;

	private boolean geolocationActive = true;
	/**
	 * Bottom map padding in pixels; onCreate raises it to 18% of the screen height when that is
	 * larger, keeping the route list from covering the map.
	 */
	public int padding_bottom = 142;

	private Location mCurrentLocation = null;
	private SharedPreferences prefs;
	private BroadcastReceiver networkStateReceiver = null;
	private ProgressDialog loadingDialog = null;
	private RoutesSQLiteHelper rslh = null;
	private List<CheckBox> rCheckboxesList;
	private List<AsyncTask<Void, Void, ?>> tasks = new ArrayList<AsyncTask<Void, Void, ?>>();
	/**
	 * Suppresses the toast for the receiver's first call, so only later network changes announce
	 * the mode.
	 */
	private boolean firstOffOnMsg = true;
	/**
	 * Read once in onCreate; when true, only a Wi-Fi connection counts as online for every network
	 * check in this class.
	 */
	private Boolean onlyWifi = false;

	/**
	 * The first route search zooms the camera to 16; later searches only pan and keep the user's
	 * zoom.
	 */
	private boolean firstAnimateCameraMove = true;
	private boolean gpsPermissionGranted = false;

	private GoogleMap mMap;
	/**
	 * Minimum distance, as returned by GeoOperationsImpl.geodistance, between fixes before a new
	 * search runs.
	 */
	public final static float DEFAULT_DISTANCE_BETWEEN_LOC_UPDATES = 0.29f;

	public final static long DEFAULT_TIME_BETWEEN_LOC_UPDATES = 19000;
	/**
	 * 19000 / 2 = 9500 ms, the fastest rate at which fused updates may arrive.
	 */
	public final static long FASTEST_TIME_BETWEEN_LOC_UPDATES = DEFAULT_TIME_BETWEEN_LOC_UPDATES / 2;

	/**
	 * Set by onResume so the first fix afterwards starts a search even if the device has barely
	 * moved.
	 */
	private boolean onResumed = false;

	/**
	 * Only the "no routes found" toasts are tracked here, so cancelToasts can remove them on
	 * pause, back or destroy.
	 */
	private List<Toast> toasts = new ArrayList<Toast>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get the system wide preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The Wi-Fi-only preference must be read before the alert text is built, because the
		// message mentions Wi-Fi when it is set.
		onlyWifi = getOnlyWifiPref();
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"No se ha detectado conexión a internet "
							+ ((onlyWifi) ? "a través de Wifi" : "")
							+ ". Algunas de las funciones de Rutas GDL pudieran no estar disponibles.")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog, int id) {
								};
							});

			internetAlert = builder.create();
			// When the device starts offline, a one-time warning appears, that the map needs one
			// online run before it shows more than a grid. Its OK button stores the
			// "firstTimeOfflineMapWarned" flag so the warning is not shown again.
			if (!(onlyWifi ? NetworkManager.isWifiConnection(this)
					: NetworkManager.onlineCheck(this))) {

				boolean firstTimeofflineMapWarning = prefs.getBoolean(
						"firstTimeOfflineMapWarned", false);

				if (!firstTimeofflineMapWarning) {

					AlertDialog alertDialog = new AlertDialog.Builder(this)
							.setTitle("Rutas GDL")
							.setMessage(
									"Es necesario conectar la App a internet por lo menos una vez para que el mapa no solo muestre una cuadrícula en el modo Sin Conexión.")
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											SharedPreferences.Editor editor = prefs.edit();
											editor.putBoolean(
													"firstTimeOfflineMapWarned",
													true);
											editor.apply();

										}
									}).setCancelable(false).create();
					alertDialog.show();
				}
				// When the app starts offline, the local database helper is opened at once,
				// because route searches will go to SQLite.
				rslh = RoutesSQLiteHelper.getInstance(SNRActivity.this);
			}
			setContentView(R.layout.activity_snr);

			// get bitmaps to be used to draw
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses two bytes per pixel for the arrow, which is copied and rotated once per
			// arrow marker.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			arrowBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.arrow, options);
			startPointBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.circle_green);
			endPointBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.circle_red);

			polylines = new ArrayList<PolylineAndMarkers>(DEFAULT_INIT_NUM_PAM);

			rList = (LinearLayout) findViewById(R.id.rList);
			sVList = (ScrollView) findViewById(R.id.scrollView1);
			showButton = (ImageButton) findViewById(R.id.showBtn);
			hideButton = (ImageButton) findViewById(R.id.hideBtn);
			gotoButton = (Button) findViewById(R.id.buttonGT);
			showButton.setVisibility(View.INVISIBLE);
			hideButton.setVisibility(View.INVISIBLE);
			adView = (AdView) this.findViewById(R.id.adView);

			// Below API 23 permissions are granted at install time, so the flag is set true
			// without asking.
			if (Build.VERSION.SDK_INT >= 23
					&& ActivityCompat.checkSelfPermission(this,
							android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				gpsPermissionGranted = false;

			} else {
				gpsPermissionGranted = true;
				Log.d("Rutas Dev",
						"uuu android.Manifest.permission.ACCESS_FINE_LOCATION permission (already) granted.");

			}

			gotoButton.setVisibility(View.GONE);
			// Shown once a location has been searched: routes from there to a destination.
			gotoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button is disabled so repeated taps do not open several destination
					// screens; onResume enables it again.
					v.setEnabled(false);
					Intent intent = new Intent(SNRActivity.this, DestinationActivity.class);
					// The start location goes to DestinationActivity as one "lat,lon" string under
					// the "startLoc" key.
					intent.putExtra("startLoc", mCurrentLocation.getLatitude() + ","
							+ mCurrentLocation.getLongitude());
					startActivity(intent);
				}
			});

			DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
			int screen_height = metrics.heightPixels;
			// Example: a 1920 px tall screen gives (int)(1920 * 0.18) = 345, which replaces 142; a
			// 480 px screen gives 86, so 142 stays.
			int dynamic_padding_bottom = (int) (screen_height * 0.18);
			padding_bottom = padding_bottom >= dynamic_padding_bottom ? padding_bottom
					: dynamic_padding_bottom;

			/*----------- Listener to show the online / offline mode ------------- */

			networkStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Each connectivity change updates the "tOff" banner: empty and transparent
					// when online, white with the offline text when not.
					Log.w("Network Listener", "Network Type Changed");

					String onOffString = "";
					TextView mTextView = (TextView) findViewById(R.id.tOff);

					boolean connected = onlyWifi ? NetworkManager
							.isWifiConnection(SNRActivity.this)
							: NetworkManager.onlineCheck(SNRActivity.this);

					if (connected) {
						onOffString = "Modo En Línea";

						mTextView.setText("");
						mTextView.setBackgroundColor(Color.TRANSPARENT);

					} else {
						onOffString = "Modo Sin Conexión";
						mTextView.setText("" + onOffString);
						mTextView.setBackgroundColor(Color.WHITE);

					}

					// The first call after registration only sets the banner; later calls also
					// toast the new mode while the activity is in the foreground.
					if (!firstOffOnMsg && isInForeground) {
						Toast.makeText(getApplicationContext(), onOffString,
								Toast.LENGTH_SHORT).show();
					}
					firstOffOnMsg = false;
				}
			};

			IntentFilter intentFilter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			// The receiver is unregistered in onDestroy, which checks for null because
			// registration is skipped if an earlier step in this try block throws.
			registerReceiver(networkStateReceiver, intentFilter);

			robotoTypeFace = Typeface.createFromAsset(getAssets(),
					"fonts/Roboto-Regular.ttf");

			prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			mContext = getApplicationContext();

			try {
				// Map initialization failures are logged and do not stop the rest of setup.
				MapsInitializer.initialize(this);
			} catch (Exception e) {
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
			}

			// Creates the API client and location request; the connection itself starts in
			// onStart.
			buildGoogleApiClient();

			adView = AdCreator.createAdView(adView);
		} catch (Exception ex) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", ex);
		}
	}

	/**
	 * Reads the search radius stored as a string under "listPref", default "250"; on any error it
	 * returns null, and callers substitute the default.
	 */
	private String getRatioPref() {
		String ratio;
		try {
			ratio = prefs.getString("listPref", String.valueOf(DEFAULT_NEAR_ROUTES_RATIO));
		} catch (Exception ex) {
			ratio = null;
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", ex);
		}
		return ratio;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request code 1 is the only one used; every location permission request in this class
		// passes it.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// With the map already present, the permission re-check keeps the location calls
				// behind an explicit check. After it, onConnected(null) reads the last known
				// location and starts updates now that they are allowed.
				gpsPermissionGranted = true;
				if (mMap != null) {

					if (Build.VERSION.SDK_INT >= 23
							&& ActivityCompat.checkSelfPermission(this,
									Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							&& ActivityCompat.checkSelfPermission(this,
									Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

						return;
					}
					mMap.setMyLocationEnabled(true);
					onConnected(null);
				} else {
					// With no map yet, the map is requested; onMapReady then runs setUpMap with
					// the permission now granted.
					setUpMapIfNeeded();
				}
			} else if (grantResults.length > 0) {
				// Only a refusal closes the activity. Empty arrays mean the request was cancelled,
				// which Android does to a second request made while the first is still showing
				// (onConnected and setUpMap both ask); the first one's answer is still to come.
				finish();
			}
			break;
		}
		}
	}

	/**
	 * Returns the "onlyWifiPref" setting, or false if it is missing or cannot be read.
	 */
	private Boolean getOnlyWifiPref() {
		Boolean onlyWifiBoolean;
		try {
			Log.d("Rutas GDL", "getOnlyWifiPref()");

			onlyWifiBoolean = prefs.getBoolean("onlyWifiPref", false);
		} catch (Exception e) {
			onlyWifiBoolean = false;
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}
		return onlyWifiBoolean;
	}

	// function to clear the views from the activity. This is mainly used
	// to give back resources to the android system when the user leaves it
	private void unbindDrawables(View view) {
		// Detaches background drawables and empties every ViewGroup, depth first. AdapterView is
		// skipped because it does not support removeAllViews.
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		} else {
			Log.w("SolbeRo", "unbindDrawables view is null");
		}
	}

	private void cancelToasts() {
		// Cancelling a toast that has already gone is harmless; any exception is swallowed so the
		// remaining toasts are still cancelled.
		if (toasts.size() > 0) {
			for (Toast ts : toasts) {
				try {
					Log.d("SolbeRo", "bbbb Toast cancelled.");
					ts.cancel();
				} catch (Exception ex) {
					// catch exception quietly because toast may have been
					// already cancelled
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		cancelToasts();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		Log.d("SolbeRo", "onDestroy()");
		// Teardown order: close dialogs and toasts, stop network callbacks, close the database,
		// remove route markers, disconnect location, then release views and the ad.
		cancelToasts();

		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (networkStateReceiver != null) {
			unregisterReceiver(networkStateReceiver);
		}
		if (rslh != null) {
			rslh.close();
		}
		if (polylines != null) {
			Iterator<PolylineAndMarkers> iterator = polylines.iterator();
			while (iterator.hasNext()) {
				// Only markers are removed here; the list is then set to null, and the draw
				// methods recreate it if a later result arrives.
				for (Marker marker : iterator.next().getMarkers()) {
					marker.remove();
				}
			}
			polylines = null;
		}

		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}

		View rlView = findViewById(R.id.relativeLayoutSNR);
		if (rlView != null) {
			unbindDrawables(rlView);
		}

		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();

	}

	@Override
	protected void onPause() {

		Log.d("SolbeRo", "onPause()");
		this.isInForeground = false;
		cancelToasts();
		// Updates can only be removed from a connected client; if it is not connected there are
		// none to stop.
		if (mGoogleApiClient.isConnected()) {
			stopLocationUpdates();
			Log.d("SolbeRo", "onPause stopLocationUpdates()");
		}
		if (adView != null) {

			adView.pause();
		}

		super.onPause();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connecting leads to onConnected, which reads the last location and starts updates.
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		Log.d("SolbeRo", "onStop()");
		super.onStop();
		// Disconnecting after onPause has already removed the updates; onStart connects again.
		mGoogleApiClient.disconnect();
	}

	@Override
	protected void onResume() {

		Log.d("SolbeRo", "onResume()");
		super.onResume();
		this.isInForeground = true;
		// Lets the first fix after resuming trigger a search even without movement; see
		// handleNewLocation.
		onResumed = true;

		gotoButton.setEnabled(true);
		// The map may not exist yet if the first request failed or permission was refused, so it
		// is requested again on each resume.
		setUpMapIfNeeded();

		// If the client is not yet connected, onConnected starts the updates later instead.
		if (mGoogleApiClient.isConnected()) {
			Log.d("SolbeRo", "onResume startLocationUpdates()");
			startLocationUpdates();
		}

		// Ads resume only when a general online check passes, whatever the Wi-Fi-only setting is.
		if (NetworkManager.onlineCheck(this)) {
			if (adView != null) {

				adView.resume();
			}
		}

	}

	/**
	 * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
	 * LocationServices API.
	 */
	private void buildGoogleApiClient() {
		// The activity receives connection callbacks and failures itself.
		Log.d("SolbeRo", "Building GoogleApiClient");
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API)
				.build();
		createLocationRequest();
	}

	/**
	 * Sets up the location request with high accuracy and the update intervals
	 * used by this activity.
	 */
	private void createLocationRequest() {
		Log.d("SolbeRo", "createLocationRequest()");
		// High-accuracy updates every 19000 ms, never faster than 9500 ms; the request is reused
		// on each startLocationUpdates.
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(DEFAULT_TIME_BETWEEN_LOC_UPDATES);
		mLocationRequest.setFastestInterval(FASTEST_TIME_BETWEEN_LOC_UPDATES);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	public void slideViewToLeft(View v) {
		// Moves the view left by its own width over 300 ms. The visibility is set at once, so the
		// view is already invisible to layout while the slide plays.
		TranslateAnimation rightSwipe = new TranslateAnimation(0, -v.getWidth(),
				0, 0);
		rightSwipe.setDuration(SLIDE_ANIMATION_DURATION);
		v.startAnimation(rightSwipe);
		v.setVisibility(View.INVISIBLE);
	}

	public void slideViewToRight(View v) {
		// Slides the view in from one width to the left back to its place, and makes it visible at
		// once.
		TranslateAnimation rightSwipe = new TranslateAnimation(-v.getWidth(),
				0, 0, 0);
		rightSwipe.setDuration(SLIDE_ANIMATION_DURATION);
		v.startAnimation(rightSwipe);
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * Requests the map asynchronously if it has not been obtained yet;
	 * {@link #onMapReady(GoogleMap)} then sets it up. Called from
	 * {@link #onResume()} because {@link #onCreate(Bundle)} may not be called
	 * again when the activity comes back.
	 */
	private void setUpMapIfNeeded() {
		// A missing fragment or other failure is logged, and the next onResume tries again.
		try {
			if (mMap == null) {
				((SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map)).getMapAsync(this);
			}
		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}
	}

	private void setUpMap() throws Exception {
		Log.d("SolbeRo", "******************************************************************* setUpMap()");
		// The built-in my-location button is hidden; the blue dot is enabled further down only
		// when permission exists.
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
			
		// The flag alone is not trusted. On API 23+ with neither fine nor coarse access,
		// permission is requested and setup stops before the camera moves. The grant path in
		// onRequestPermissionsResult finishes the setup.
		if (!gpsPermissionGranted) {

			if (Build.VERSION.SDK_INT >= 23
					&& ActivityCompat.checkSelfPermission(this,
							Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this,
							Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				requestPermission(Manifest.permission.ACCESS_FINE_LOCATION,
						1);

				return;
			}

		}

		mMap.setMyLocationEnabled(true);

		// Fixed starting camera position at zoom 13, used until the first location fix moves the
		// camera in drawNearRoutes.
		LatLng defaultLatLng = new LatLng(20.673590, -103.343803);

		try {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng,
					DEFAULT_ZOOM));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void onMapReady(GoogleMap map) {
		// The map must be stored before setUpMap, which reads mMap; later draw and clear calls
		// also depend on it.
		this.mMap = map;
		try {
			setUpMap();
		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}
	}

	protected void drawResultsFromDB(Map<Integer, IComplexRoute> drawableRoutes) {
		// toast msg
		if (drawableRoutes == null) {
			// Null means the offline task was stopped or got bad input; nothing is drawn and no
			// message is shown.
			return;
		}

		if (drawableRoutes.isEmpty()) {
			Toast ts = Toast.makeText(this, "No se encontraron rutas cercanas.",
					Toast.LENGTH_SHORT);
			toasts.add(ts);
			ts.show();
			return;
		} else if (drawableRoutes.size() == 1) {
			Toast.makeText(this, "Se encontró 1 ruta.", Toast.LENGTH_LONG)
					.show();
		} else {
			Toast.makeText(this,
					"Se encontraron " + drawableRoutes.size() + " rutas.",
					Toast.LENGTH_LONG).show();
		}

		// One color per route plus one spare; each route's two paths and its checkbox share
		// colors[index].
		Integer[] colors = RandomColorGenerator
				.generateColorsArray(drawableRoutes.size() + 1);

		this.rCheckboxesList = new ArrayList<CheckBox>(
				drawableRoutes.size() + 1);

		int index = 0;

		for (Map.Entry<Integer, IComplexRoute> entry : drawableRoutes.entrySet()) {

			IComplexRoute route = entry.getValue();

			// Routes are drawn in the map's iteration order, and the checkbox number is that
			// position plus one.
			String name = String.valueOf(route.getId());

			// getRoute and getRoute2 are the route's two paths; each becomes its own polyline with
			// its own markers.
			List<GeoPoint> path = route.getRoute();
			List<GeoPoint> path2 = route.getRoute2();

			List<LatLng> pathLatLngA = new ArrayList<LatLng>();
			List<LatLng> pathLatLngB = new ArrayList<LatLng>();

			for (GeoPoint p : path) {
				pathLatLngA.add(new LatLng(p.getLat(), p.getLon()));
			}
			for (GeoPoint p : path2) {
				pathLatLngB.add(new LatLng(p.getLat(), p.getLon()));
			}

			PolylineOptions pathPO = new PolylineOptions().addAll(pathLatLngA);
			PolylineOptions path2PO = new PolylineOptions().addAll(pathLatLngB);

			pathPO.color(colors[index]);
			pathPO.width(8f);
			pathPO.visible(true);

			path2PO.color(colors[index]);
			path2PO.width(8f);
			path2PO.visible(true);

			Polyline polylineA = mMap.addPolyline(pathPO);
			// Arrows are added first and then the start/end markers, into the same list that
			// travels with the polyline in PolylineAndMarkers.
			List<Marker> markers = addArrows(polylineA, mMap);
			markers.addAll(addStartAndEndPoints(polylineA, mMap));
			// The list is null after onDestroy, so it is recreated before use.
			if (polylines == null) {
				polylines = new ArrayList<PolylineAndMarkers>(
						DEFAULT_INIT_NUM_PAM);
			}
			polylines.add(new PolylineAndMarkers(polylineA, markers));

			Polyline polylineB = mMap.addPolyline(path2PO);
			List<Marker> markers2 = addArrows(polylineB, mMap);
			markers2.addAll(addStartAndEndPoints(polylineB, mMap));
			polylines.add(new PolylineAndMarkers(polylineB, markers2));

			// The two polylines are copied into final locals so the checkbox listener can tell
			// this route's lines from the others.
			final Polyline line = polylineA;
			final Polyline line2 = polylineB;

			CheckBox cbRoute = new CheckBox(this);
			index++;

			cbRoute.setText((index) + ") " + route.getName());
			cbRoute.setTextColor(Color.WHITE);
			cbRoute.setTypeface(robotoTypeFace, Typeface.BOLD);
			cbRoute.setBackgroundColor(colors[index - 1]);
			cbRoute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					// Other checkboxes are unchecked first; their own listeners then show
					// everything again. The loop that follows hides all lines but this route's
					// two, so the final state is only this route visible.
					if (isChecked) {
						for (CheckBox cb : rCheckboxesList) {
							if (!cb.equals(buttonView)) {
								cb.setChecked(false);
							}
						}
						for (PolylineAndMarkers pm : polylines) {
							Polyline p = pm.getPolyline();
							if (!p.equals(line) && !p.equals(line2)) {
								p.setVisible(false);
								hideAllMarkers(pm);

							} else {
								p.setVisible(true);
								showAllMarkers(pm);
							}
						}
					} else {
						// Unchecking restores every route and its markers.
						for (PolylineAndMarkers pm : polylines) {
							pm.getPolyline().setVisible(true);
							showAllMarkers(pm);
						}
					}
				}
			});
			rList.addView(cbRoute);
			rCheckboxesList.add(cbRoute);
		}

		// Padding keeps the map's controls and centering clear of the route list at the bottom.
		mMap.setPadding(0, 0, 0, padding_bottom);
	}

	protected void drawResultsFromJson(String result) {

		try {

			// An empty reply is ignored and no message is shown.
			if (result.equalsIgnoreCase("")) {
				return;
			}

			JSONObject json = new JSONObject(result);

			// The reply is an object whose "routes" array holds objects with "encodedPath",
			// "encodedPath2", "id" and "name".
			JSONArray jsonArray = json.getJSONArray("routes");
			if (jsonArray.length() == 0) {
				Toast ts = Toast.makeText(this,
						"No se encontraron rutas cercanas.", Toast.LENGTH_LONG);
				toasts.add(ts);
				ts.show();
				return;
			} else if (jsonArray.length() == 1) {
				Toast.makeText(this, "Se encontró 1 ruta.", Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(this,
						"Se encontraron " + jsonArray.length() + " rutas.",
						Toast.LENGTH_LONG).show();
			}

			// One color per route plus a spare; route j uses colors[j] for both paths and its
			// checkbox.
			Integer[] colors = RandomColorGenerator.generateColorsArray(jsonArray
					.length() + 1);

			this.rCheckboxesList = new ArrayList<CheckBox>(jsonArray.length() + 1);

			for (int j = 0; j < jsonArray.length(); j++) {

				JSONObject routeObj = jsonArray.getJSONObject(j);
				String encodedRouteA = routeObj.getString("encodedPath");
				String encodedRouteB = routeObj.getString("encodedPath2");
				String name = routeObj.getString("id");

				// Each path string goes through decodeRoute first; the result is then decoded as a
				// polyline into [lat, lon] pairs.
				encodedRouteA = GeoOperationUtils.decodeRoute(encodedRouteA);
				encodedRouteB = GeoOperationUtils.decodeRoute(encodedRouteB);

				List<Double[]> path = GeoOperationUtils.decodeGPolyline(encodedRouteA);
				List<Double[]> path2 = GeoOperationUtils
						.decodeGPolyline(encodedRouteB);

				List<LatLng> pathLatLngA = new ArrayList<LatLng>();
				List<LatLng> pathLatLngB = new ArrayList<LatLng>();

				for (Double[] doubles : path) {
					pathLatLngA.add(new LatLng(doubles[0], doubles[1]));
				}
				for (Double[] doubles : path2) {
					pathLatLngB.add(new LatLng(doubles[0], doubles[1]));
				}

				PolylineOptions pathPO = new PolylineOptions().addAll(pathLatLngA);
				PolylineOptions path2PO = new PolylineOptions().addAll(pathLatLngB);

				pathPO.color(colors[j]);
				pathPO.width(8f);
				pathPO.visible(true);

				path2PO.color(colors[j]);
				path2PO.width(8f);
				path2PO.visible(true);

				// Declared final so the checkbox listener below can compare each drawn polyline
				// against this route's lines.
				final Polyline line = mMap.addPolyline(pathPO);
				List<Marker> markers = addArrows(line, mMap);
				markers.addAll(addStartAndEndPoints(line, mMap));
				if (polylines == null) {
					polylines = new ArrayList<PolylineAndMarkers>(
							DEFAULT_INIT_NUM_PAM);
				}
				polylines.add(new PolylineAndMarkers(line, markers));

				final Polyline line2 = mMap.addPolyline(path2PO);
				List<Marker> markers2 = addArrows(line2, mMap);
				markers2.addAll(addStartAndEndPoints(line2, mMap));
				polylines.add(new PolylineAndMarkers(line2, markers2));

				CheckBox cbRoute = new CheckBox(this);
				cbRoute.setText((j + 1) + ") " + routeObj.getString("name"));
				cbRoute.setTextColor(Color.WHITE);
				cbRoute.setTypeface(robotoTypeFace, Typeface.BOLD);
				cbRoute.setBackgroundColor(colors[j]);
				cbRoute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {

						// Same rule as the offline results: checking one route hides all others,
						// unchecking shows everything.
						if (isChecked) {
							for (CheckBox cb : rCheckboxesList) {
								if (!cb.equals(buttonView)) {
									cb.setChecked(false);
								}
							}
							for (PolylineAndMarkers pm : polylines) {
								Polyline p = pm.getPolyline();
								if (!p.equals(line) && !p.equals(line2)) {
									p.setVisible(false);
									hideAllMarkers(pm);
								} else {
									p.setVisible(true);
									showAllMarkers(pm);
								}
							}
						} else {
							for (PolylineAndMarkers pm : polylines) {
								pm.getPolyline().setVisible(true);
								showAllMarkers(pm);
							}
						}
					}
				});
				rList.addView(cbRoute);
				rCheckboxesList.add(cbRoute);
			}
			// The padding is set only after a successful draw; any JSON error before this line is
			// logged and leaves the map as it was.
			mMap.setPadding(0, 0, 0, padding_bottom);

		} catch (JSONException ex) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", ex);
		} catch (Exception ex) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", ex);
		}
	}

	// function wrapper to draw near routes
	private void drawNearRoutes(Location location) {
		Log.d("SolbeRo", "getting routes!");
		// The destination button appears only after a search has started, since it sends
		// mCurrentLocation.
		gotoButton.setVisibility(View.VISIBLE);

		// Example: the first search zooms to level 16 around the fix and clears the flag; every
		// later fix only pans, keeping the current zoom.
		if (firstAnimateCameraMove) {

			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					location.getLatitude(), location.getLongitude()), 16));
			firstAnimateCameraMove = false;

		} else {

			mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(
					location.getLatitude(), location.getLongitude())));

		}

		boolean connected = onlyWifi ? NetworkManager.isWifiConnection(this)
				: NetworkManager.isConnected();

		// Online searches go to the server; offline searches use the local database and show a
		// progress dialog, which the offline task's onPostExecute dismisses.
		if (connected) {
			final String[] queryLoc = { String.valueOf(location.getLatitude()),
					String.valueOf(location.getLongitude()) };
			new GetNearRoutesJSONTask(queryLoc).execute();
		} else {

			// The progress dialog is not opened while the no-internet alert is showing, so the two
			// dialogs do not stack. One still open from an earlier search is closed first.
			if (!internetAlert.isShowing()) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				loadingDialog = ProgressDialog.show(this, "Calculando",
						"Calculando rutas cercanas...");
			}

			final String[] queryLoc = { String.valueOf(location.getLatitude()),
					String.valueOf(location.getLongitude()) };
			new GetNearRoutesFromSQLLite(queryLoc).execute();
		}
	}

	private void hideAllMarkers(PolylineAndMarkers pm) {
		try {

			// Any failure while hiding is logged so the caller's loop goes on to the remaining
			// polylines.
			for (Marker marker : pm.getMarkers()) {

				marker.setVisible(false);

			}

		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}
	}

	private void showAllMarkers(PolylineAndMarkers pm) {
		try {

			// Mirrors hideAllMarkers, making each marker of the polyline visible.
			final List<Marker> markers = pm.getMarkers();

			for (Marker marker : markers) {

				marker.setVisible(true);

			}

		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}
	}

	/**
	 * draw marker for starting point of a route.
	 * 
	 * @param point
	 *            the LatLng instance
	 * @return the Marker instance of the drawn marker.
	 */
	private Marker drawStartPoint(LatLng point, GoogleMap map) {
		try {
			// The start marker sits 0.00001 degrees south-west of the first point and the end
			// marker the same amount north-east of the last. A route whose ends meet still shows
			// two separate markers.
			Marker marker = map.addMarker(new MarkerOptions()
					.position(
							new LatLng(point.latitude - START_END_POINTS_OFFSET,
									point.longitude - START_END_POINTS_OFFSET))
					.icon(BitmapDescriptorFactory.fromBitmap(startPointBitmap)));
			return marker;
		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
			return null;
		}
	}

	/**
	 * draw marker for ending point of a route
	 * 
	 * @param point
	 *            the LatLng instance.
	 * @return the Marker instance of the drawn marker.
	 */
	private Marker drawEndPoint(LatLng point, GoogleMap map) {
		try {
			Marker marker = map.addMarker(new MarkerOptions()
					.position(
							new LatLng(point.latitude + START_END_POINTS_OFFSET,
									point.longitude + START_END_POINTS_OFFSET))
					.icon(BitmapDescriptorFactory.fromBitmap(endPointBitmap)));
			return marker;
		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
			return null;
		}
	}

	/**
	 * add start and end markers to a route represented by {@code polyline}.
	 * 
	 * @param polyline
	 *            The polyline whose points are in order of the route's points.
	 * @return A List of Marker objects, which are the markers added.
	 */
	private List<Marker> addStartAndEndPoints(Polyline polyline, GoogleMap map) {
		try {
			// Only the first and last points are used, so the list always has exactly two markers
			// when it succeeds.
			List<LatLng> pointsList = polyline.getPoints();

			List<Marker> markersList = new ArrayList<Marker>();
			// An empty polyline makes get(0) throw. The exception is logged and an empty list is
			// returned.
			Marker start_marker = drawStartPoint(pointsList.get(0), map);

			Marker end_marker = drawEndPoint(
					pointsList.get(pointsList.size() - 1), map);

			markersList.add(start_marker);
			markersList.add(end_marker);
			return markersList;
		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
			return new ArrayList<Marker>();
		}
	}

	/**
	 * add arrow markers along the route represented by {@code polyline}, one
	 * every {@code DEFAULT_INIT_NUM_PAM} points.
	 * 
	 * @param polyline
	 *            The polyline whose points are in order of the route's points.
	 * @return A List of Marker objects, which are the markers added.
	 */
	private List<Marker> addArrows(Polyline polyline, GoogleMap map) {
		try {
			List<LatLng> pointsList = polyline.getPoints();

			List<Marker> markersList = new ArrayList<Marker>();
			LatLng pointA, pointB;
			// Example: with 100 points, i takes 1, 33 and 65, and 97 fails 97 <= 68, so three
			// arrows are drawn. Each points from point i toward point i + 2. A path of fewer than
			// 33 points gets no arrows, and i + 2 stays within range because i <= size - 32.
			for (int i = 1; i <= pointsList.size() - DEFAULT_INIT_NUM_PAM; i += DEFAULT_INIT_NUM_PAM) {
				pointA = pointsList.get(i);
				pointB = pointsList.get(i + 2);
				markersList.add(drawArrow(pointA, pointB, map));
			}
			return markersList;
		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
			return null;
		}
	}

	/**
	 * draws marked in a position {@code pointA} facing a direction formed by
	 * this point and {@code pointB}.
	 * 
	 * @param pointA
	 *            ending point of the generated vector.
	 * @param pointB
	 *            starting point of the generated vector.
	 * @return Marker instance of the drawn marker.
	 */
	private Marker drawArrow(LatLng pointA, LatLng pointB, GoogleMap map) {
		try {
			// The angle is used in degrees as the bitmap rotation, so the arrow image turns to
			// face from pointA toward pointB.
			double slope = MathUtils.getAngle(pointA, pointB);
			@SuppressWarnings("unused")
			double m = Math.tan(Math.toRadians(slope));
			Matrix matrix = new Matrix();
			matrix.postRotate((float) (slope));
			// A rotated copy of the arrow bitmap is made for every marker, since each arrow has
			// its own angle.
			Bitmap tempBitmap = Bitmap.createBitmap(arrowBitmap, 0, 0,
					arrowBitmap.getWidth(), arrowBitmap.getHeight(), matrix,
					true);
			Marker tempMarker = map.addMarker(new MarkerOptions()
					.position(new LatLng(pointA.latitude, pointA.longitude))
					.icon(BitmapDescriptorFactory.fromBitmap(tempBitmap)));

			matrix.reset();
			return tempMarker;
		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
			return null;
		}
	}

	private void removeAllPolilynes() {
		try {
			this.rList.removeAllViews();
			// Clearing the map removes all polylines and markers. The list and the checkbox views
			// are emptied with it so they stay in step with the map.
			mMap.clear();
			if (polylines != null) {
				polylines.clear();
			}
		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}
	}

	private final class GetNearRoutesJSONTask extends
			AsyncTask<Void, Void, String> {
		private String[] loc = null;
		private Exception doInBackgroundException = null;
		/**
		 * Counts timeouts for this task instance; allows one retry against the second server.
		 */
		private int retries = 0;

		GetNearRoutesJSONTask(String[] loc) {
			this.loc = loc;
		}

		private String read(String serverName)
				throws MalformedURLException, IOException,
				SocketTimeoutException {

			// The radius falls back to 250 if the preference cannot be read.
			String ratio = getRatioPref();

			ratio = ratio != null ? ratio : String
					.valueOf(DEFAULT_NEAR_ROUTES_RATIO);

			if (Thread.currentThread().isInterrupted()) {

				return null;

			}

			// Query parameters are latitude, longitude, radius and h=app, appended to the given
			// server base.
			String getNearRoutesJSONURL = serverName
					+ "/getNearRoutesJSON.php?lat=" + loc[0] + "&lon=" + loc[1]
					+ "&ratio=" + ratio + "&h=app";

			try {

				return doGetRequest(getNearRoutesJSONURL);

			} catch (SocketTimeoutException e) {

				Log.d("SolbeRo", "uuu SocketTimeoutException");

				// Example: a timeout on the first server makes retries 1, and the request repeats
				// on the second server. A timeout there makes retries 2, and the exception goes up
				// to doInBackground.
				retries++;

				if (retries < 2) {

					ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);

					return read("https://fallback.example/mapas");
				} else {

					throw e;

				}

			}

		}

		@Override
		protected String doInBackground(Void... params) {
			if (Thread.currentThread().isInterrupted()) {

				return null;

			}

			try {

				// Without both coordinates the task returns null without recording an error.
				return this.loc != null && this.loc.length >= 2 ? read("https://primary.example/mapas")
						: null;

			} catch (MalformedURLException e) {

				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				// Every failure is recorded so onPostExecute keeps the routes already drawn
				// instead of clearing them.
				this.doInBackgroundException = e;

			} catch (SocketTimeoutException ex) {

				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", ex);
				this.doInBackgroundException = ex;

			} catch (IOException e) {

				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				this.doInBackgroundException = e;

			} catch (Exception e) {

				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				this.doInBackgroundException = e;

			}

			return null;

		}

		@Override
		protected void onPostExecute(final String result) {

			// Only a search without error clears the map and draws the new result; on error the
			// previous routes stay on screen.
			if (this.doInBackgroundException == null) {

				removeAllPolilynes();
				drawResultsFromJson(result);

			} else {

				System.err
						.println("There was an exception in GetNearRoutesJSONTask doInBackground(): "
								+ this.doInBackgroundException
										.getLocalizedMessage());

			}
			// Reset so the task object holds no reference to the old error.
			this.doInBackgroundException = null;

		}
	}

	// computes the near routes from the local database and draws them
	final class GetNearRoutesFromSQLLite extends
			AsyncTask<Void, Void, Map<Integer, IComplexRoute>> {

		private String[] loc = null;
		private Exception doInBackgroundException = null;

		/**
		 * loc holds latitude then longitude as strings, as built by drawNearRoutes.
		 */
		public GetNearRoutesFromSQLLite(String[] loc) {
			this.loc = loc;
		}

		@Override
		protected Map<Integer, IComplexRoute> doInBackground(Void... params) {
			// An interrupted thread stops the search at each checkpoint and returns null, which
			// draws nothing.
			if (Thread.currentThread().isInterrupted()) {

				return null;

			}

			if (this.loc == null || loc.length < 2) {

				return null;

			}

			Map<Integer, IComplexRoute> results = null;

			try {

				// The route list is loaded and wrapped only on the first offline search and then
				// kept in allRoutes. Changes to the database after that are not seen by this
				// activity.
				if (allRoutes == null) {

					if (rslh == null) {

						// The helper may still be null if the app started online; it is opened
						// here on the background thread.
						rslh = RoutesSQLiteHelper.getInstance(SNRActivity.this);

					}

					if (Thread.currentThread().isInterrupted()) {

						return null;

					}

					List<IERoute> routes = rslh.getAllActiveRoutes(1);

					if (Thread.currentThread().isInterrupted()) {

						return null;

					}

					List<IComplexRoute> complexRoutes = new ArrayList<IComplexRoute>(
							280);

					for (IERoute route : routes) {

						ERouteAdapter complexRoute = new ERouteAdapter(route);
						complexRoutes.add(complexRoute);
					}

					allRoutes = complexRoutes;

					if (Thread.currentThread().isInterrupted()) {

						return null;

					}

				}

				String ratioS = getRatioPref();

				ratioS = ratioS != null ? ratioS : String
						.valueOf(DEFAULT_NEAR_ROUTES_RATIO);
				// Example: the default "250" becomes 0.25, the radius passed to getNearRoutes.
				double ratio = Double.parseDouble(ratioS) / 1000f;

				final GeoPoint point = new GeoPoint(Double.parseDouble(loc[0]),
						Double.parseDouble(loc[1]));
				// The result maps an integer key to each route within the radius of the point; an
				// empty map leads to the "no routes" toast.
				results = GeoOperationsImpl.getNearRoutes(point, allRoutes,
						ratio);

			} catch (Exception e) {
				e.printStackTrace();
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				this.doInBackgroundException = e;
				return null;

			}

			return results;
		}

		@Override
		protected void onPostExecute(Map<Integer, IComplexRoute> result) {

			// The dialog opened by drawNearRoutes is closed whether the search worked or not.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}

			if (this.doInBackgroundException == null) {

				// On success the map is cleared and redrawn; on failure the old routes stay and a
				// short toast shows the error text.
				removeAllPolilynes();
				drawResultsFromDB(result);
			} else {

				System.err
						.println("There was an exception in GetNearRoutesFromSQLLite doInBackground(): "
								+ this.doInBackgroundException
										.getLocalizedMessage());
				Toast.makeText(getApplicationContext(),
						"There was an exception in doInBackground() querying local db "
								+ this.doInBackgroundException
										.getLocalizedMessage(),
						Toast.LENGTH_SHORT).show();
			}
			this.doInBackgroundException = null;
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
		// Menu handling is passed to AppMenus, whose result is returned as the handled flag.
		return AppMenus.showMenu(item, this);
	}

	public void handleNewLocation(Location location) {

		if (location != null) {

			double latitude = location.getLatitude();
			double longitude = location.getLongitude();

			Log.d("SolbeRo", "Location Request :" + latitude + "," + longitude);

			// Example: a fix closer than 0.29 to the last searched location is ignored, unless it
			// is the first fix after onResume, which clears the flag and searches. Skipped fixes
			// do not replace mCurrentLocation, so slow movement adds up until the distance is
			// reached.
			if (mCurrentLocation != null) {
				double distance = GeoOperationsImpl.geodistance(new GeoPoint(
						mCurrentLocation.getLatitude(), mCurrentLocation
								.getLongitude()), new GeoPoint(latitude,
						longitude));

				if (distance < DEFAULT_DISTANCE_BETWEEN_LOC_UPDATES) {
					Log.d("SolbeRo", "not enough distance!!");

					if (!onResumed) {
						return;
					} else {
						onResumed = false;
					}
				} else {
					Log.d("SolbeRo", "*** there is enough distance");

				}

			}

			// Stored before drawing so the destination button and the next distance check use this
			// fix.
			mCurrentLocation = location;

			try {

				Log.d("SolbeRo",
						"onLocationChanged() Preparing to draw routes...");

				drawNearRoutes(mCurrentLocation);

			} catch (Exception e) {
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
			}

		}

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// A failed connection is only logged; no retry or error dialog follows.
		Log.d("SolbeRo", "onConnectionFailed");
	}

	private void stopLocationUpdates() {
		Log.d("SolbeRo", "stopLocationUpdates()");
		// Removes this activity as the fused listener; onResume or onConnected adds it again.
		LocationServices.FusedLocationApi.removeLocationUpdates(
				mGoogleApiClient, this);
	}

	private void startLocationUpdates() {
		Log.d("SolbeRo", "startLocationUpdates()");
		try {

			// The same fine-or-coarse check as setUpMap; a request is made and updates wait for
			// onConnected after the grant.
			if (!gpsPermissionGranted) {

				if (Build.VERSION.SDK_INT >= 23
						&& ActivityCompat
								.checkSelfPermission(
										this,
										android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ActivityCompat
								.checkSelfPermission(
										this,
										android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

					requestPermission(
							android.Manifest.permission.ACCESS_FINE_LOCATION,
							1);

					return;
				}

			}

			try {
				
				// With location turned off system-wide, the user is asked to enable it, and the
				// update request below is still made. A missing setting is only printed.
				if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_OFF) {
					
					displayPromptForEnablingGPS();
					
				}
				
			} catch (Settings.SettingNotFoundException e) {
				
				e.printStackTrace();
				
			}

			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, mLocationRequest, this);

		} catch (SecurityException se) {
			Log.w("SolbeRo", se);
			Toast.makeText(
					this,
					"Por favor otorga permiso para consultar tu ubicación y vuelve a intentarlo.",
					Toast.LENGTH_LONG).show();
			finish();
		}

	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d("SolbeRo", "onConnected");

		// The last known location is read only while no fix has been used yet; after that, updates
		// drive the searches.
		if (mCurrentLocation == null) {

			if (Build.VERSION.SDK_INT >= 23
					&& ActivityCompat.checkSelfPermission(this,
							Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this,
							Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				requestPermission(Manifest.permission.ACCESS_FINE_LOCATION,
						1);

				return;
			}

			Location location = LocationServices.FusedLocationApi
					.getLastLocation(mGoogleApiClient);

			// A null last location is possible right after boot or with location off, so the first
			// search waits for onLocationChanged.
			if (location != null) {
				mCurrentLocation = location;
				try {

					Log.d("SolbeRo",
							"onConnected() Preparing to draw routes...");

					drawNearRoutes(location);

				} catch (Exception e) {
					ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				}

			} else {
				System.out.println("NOOOOOOOOOOOO First Loc");
			}
		}
		// Updates start on every connection, including the call made from
		// onRequestPermissionsResult after a grant.
		startLocationUpdates();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended connection is only logged; updates resume through onConnected when the
		// client reconnects.
		Log.d("SolbeRo", "onConnectionSuspended");
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("SolbeRo", "onLocationChanged");
		if (location != null) {
			Log.d("SolbeRo",
					"onLocationChanged new location: " + location.getLatitude()
							+ "," + location.getLongitude());

			// handleNewLocation compares against the previous location and
			// stores the new one itself
			handleNewLocation(location);
		}
	}

	private void requestPermission(String permission, int requestCode) {
		// Asks for one permission; the answer arrives in onRequestPermissionsResult with the same
		// request code.
		ActivityCompat.requestPermissions(this, new String[] { permission },
				requestCode);
	}

	/**
	 * This will display an alert dialog to the user with information about the
	 * requirement of enabling GPS location services. It will have positive and
	 * negative options and proper action will be taken based on the user
	 * selection
	 */
	public void displayPromptForEnablingGPS() {

		// Only one GPS prompt is shown at a time, even though each startLocationUpdates call may
		// ask for it.
		if ((gpsDialog != null) && gpsDialog.isShowing()) {

			return;

		}

		final String message = "No está activo el GPS. Es necesario activarlo para poder utilizar esta funcionalidad. ¿Deseas activarlo?";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message).setCancelable(false)
				.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInner,
										final int id) {
						// "Yes" opens the system location settings; the next onResume restarts
						// updates with the new setting.
						SNRActivity.this
								.startActivity(new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						dialogInner.dismiss();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialogInner,
										final int id) {
						try {
							dialogInner.cancel();
						} catch (Exception e) {

							e.printStackTrace();

						}
						// "No" closes the activity, since it cannot search without location.
						SNRActivity.this.finish();
					}
				});

		gpsDialog = builder.create();
		gpsDialog.show();

	}

	/**
	 * A map LocationSource fed by LocationManager fixes. Each fix goes to the map's my-location
	 * layer and, while geolocationActive is true, starts a route search directly, without the
	 * distance filter of handleNewLocation.
	 */
	@SuppressWarnings("unused")
	@Deprecated
	private class FollowMeLocationSource implements LocationSource,
			android.location.LocationListener {

		private LocationManager locationManager;
		private OnLocationChangedListener mListener;
		private String bestAvailableProvider;

		/**
		 * Same 19000 ms interval as the fused request.
		 */
		private final long minTime = DEFAULT_TIME_BETWEEN_LOC_UPDATES; // milliseconds

		private void getBestAvailableProvider() {
			// Fixes the provider to GPS; activate only requests updates once this field is set.
			bestAvailableProvider = LocationManager.GPS_PROVIDER;
		}

		/* Class Constructor */
		private FollowMeLocationSource() {
			// Uses the application context stored in onCreate, so onCreate must have reached that
			// point first.
			locationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);
		}

		@Override
		public void activate(OnLocationChangedListener listener) {
			mListener = listener;
			// With a provider set, updates are requested every 19000 ms with no minimum distance;
			// otherwise a dialog offers to open the location settings.
			if (bestAvailableProvider != null) {

				if (!gpsPermissionGranted) {

					if (Build.VERSION.SDK_INT >= 23
							&& ActivityCompat
									.checkSelfPermission(
											SNRActivity.this,
											android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							&& ActivityCompat
									.checkSelfPermission(
											SNRActivity.this,
											android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

						requestPermission(
								android.Manifest.permission.ACCESS_FINE_LOCATION,
								1);

						return;
					}

				}

				locationManager.requestLocationUpdates(bestAvailableProvider,
						DEFAULT_TIME_BETWEEN_LOC_UPDATES, 0, this);
				Toast.makeText(SNRActivity.this,
						"Buscando tu posicion en el mapa...", Toast.LENGTH_LONG)
						.show();
			} else {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SNRActivity.this);
				alertDialogBuilder
						.setMessage(
								"Por favor activa el GPS y vuelve a intentarlo. Deseas activar el GPS ahora?")
						.setCancelable(false)
						.setPositiveButton("Si",
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									final DialogInterface dialog,
									final int id) {
								Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
							}
						}).setNegativeButton("No",
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = alertDialogBuilder.create();
				alert.show();
			}
		}

		@Override
		public void deactivate() {
			// Removing updates goes through the same permission check; without permission it
			// requests it and leaves the listener in place.
			if (!gpsPermissionGranted) {

				if (Build.VERSION.SDK_INT >= 23
						&& ActivityCompat
								.checkSelfPermission(
										SNRActivity.this,
										android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ActivityCompat
								.checkSelfPermission(
										SNRActivity.this,
										android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

					requestPermission(
							android.Manifest.permission.ACCESS_FINE_LOCATION,
							1);

					return;
				}

			}

			locationManager.removeUpdates(this);
			mListener = null;
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onLocationChanged(Location location) {
			// The map's listener is null after deactivate, so fixes that still arrive are not
			// forwarded.
			if (mListener != null) {
				mListener.onLocationChanged(location);
			}
			if (geolocationActive) {
				try {
					// Each GPS fix searches again here, with no check on how far the device has
					// moved.
					drawNearRoutes(location);
				} catch (Exception ex) {
					ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", ex);
				}
			}
		}
	}
}
