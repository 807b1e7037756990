/*
 * Shows one route, picked by the intent's route id, on a map as two coloured polylines with
 * direction arrows and start and end markers, with the route name in a label above the map.
 * onCreate checks connectivity and starts one of two background tasks: GetRouteJSONTask fetches
 * JSON over HTTP for drawResults to decode, and GetRouteFromSQLLiteTask loads the route from the
 * local SQLite helper for drawResultsFromDB. The map is handed over asynchronously through
 * onMapReady, so each task's onPostExecute goes through waitForMap until mMap is set. After
 * drawing, a one-shot camera listener fits the camera to routeBounds. The lifecycle methods pause,
 * resume and destroy the ad and remove the arrow markers.
 */
package com.solbero.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.solbero.GeoPoint;
import com.solbero.IComplexRoute;
import com.solbero.app.model.ERouteAdapter;
import com.solbero.app.model.IERoute;
import com.solbero.app.sql.RoutesSQLiteHelper;
import com.solbero.app.util.AdCreator;
import com.solbero.app.util.AppConstants;
import com.solbero.app.util.ExceptionLoggingUtils;
import com.solbero.app.util.FontUtils;
import com.solbero.app.util.MathUtils;
import com.solbero.app.util.NetworkManager;
import com.solbero.util.GeoOperationUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync in setUpMapIfNeeded hands the map back to
 * onMapReady.
 */
public class ShowRouteActivity extends BaseActivity implements AppConstants, OnMapReadyCallback{

	/**
	 * Null until onMapReady or the callback in waitForMap sets it; the drawing methods dereference
	 * it without checking.
	 */
	private GoogleMap mMap;

	/**
	 * rid and pid come from the intent extras "routeID" and "postID". rid is appended to the
	 * request URL, parsed as an int for the SQLite lookup, and passed to the comments screen along
	 * with pid.
	 */
	private String rid, pid, rurl;
	
	private List<Polyline> polylines;
	/**
	 * Arrow markers of the first and second polyline, kept so onDestroy can remove them; the start
	 * and end markers are not kept.
	 */
	private List<Marker> arrows1, arrows2;
	private AlertDialog internetAlert = null;
	private SharedPreferences prefs;
	
	private AdView adView;
	/**
	 * Bottom map padding in pixels; onCreate raises it to at least 5% of the screen height.
	 */
	public int padding_bottom = 40;
	/**
	 * Created in onCreate only when there is no connection, otherwise lazily by
	 * GetRouteFromSQLLiteTask.
	 */
	private RoutesSQLiteHelper rslh = null;
	private Boolean onlyWifi = false;
	private Bitmap arrowBitmap, startPointBitmap, endPointBitmap;
	/**
	 * Built by the draw methods and read by the one-shot camera listener in each task.
	 */
	private LatLngBounds routeBounds;
	private LinearLayout rName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// prefs must be assigned first, because getOnlyWifiPref reads it.
		onlyWifi = this.getOnlyWifiPref();
		
		try{

			AlertDialog.Builder b  = new AlertDialog.Builder(this);
			b.setMessage("No se ha detectado conexión a internet "
					+ (onlyWifi ? "a través de Wifi" : "")
					+ ". Rutas GDL funcionará de manera limitada en algunas de sus funciones.")
			.setCancelable(false)
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});

			internetAlert = b.create();

			// With the Wifi-only preference set, only a Wifi connection counts as connected. The
			// same flag decides the data source further down.
			boolean isConnected = onlyWifi ? NetworkManager.isWifiConnection(this) : NetworkManager.onlineCheck(this);	    

			// The SQLite helper is only needed for the offline path, which the user is warned of.
			if(!isConnected){
				rslh = RoutesSQLiteHelper.getInstance(this);
				internetAlert.show();
			}

			// The layout must be set before the findViewById calls below, or they return null.
			setContentView(R.layout.activity_show_route);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 stores 2 bytes per pixel and has no alpha channel; only the arrow uses it,
			// while the two point bitmaps keep the default config.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow,options);
			startPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle_green);
			endPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle_red);
			
			rName = (LinearLayout) findViewById(R.id.rName);
			adView = (AdView)this.findViewById(R.id.adView3);
			
			Intent intent = getIntent();

			rid = intent.getStringExtra("routeID");
			pid = intent.getStringExtra("postID");
			
			// This label uses NetworkManager.isConnected(), a different check from isConnected
			// above.
			if(!NetworkManager.isConnected()){
				TextView tv = (TextView) findViewById(R.id.rOff);
				tv.setText("Modo Sin Conexión");
				tv.setBackgroundColor(Color.WHITE);				
			}

			DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
			// Example: a 1920 px tall screen gives 96, so padding_bottom becomes 96; a 640 px
			// screen gives 32, so it stays at 40.
			int adjuster = (int)(dm.heightPixels * 0.05);

			padding_bottom = (padding_bottom >= adjuster)?
					padding_bottom : adjuster;

			// The map is requested before the tasks start, but a task may still finish first;
			// waitForMap covers that case.
			setUpMapIfNeeded();
			
			if(isConnected){
				GetRouteJSONTask grt = new GetRouteJSONTask(rid);
				grt.execute();
			} else {

				GetRouteFromSQLLiteTask grsl = new GetRouteFromSQLLiteTask(rid);
				grsl.execute();
			}

			adView = AdCreator.createAdView(adView);
			
			FontUtils.setRobotoFont(this, (ViewGroup) getWindow().getDecorView());
		}catch(Exception e){
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.show_route, menu);

		// Comments need a connection, so that menu item is hidden without one.
		if(!NetworkManager.isConnected()){
			menu.findItem(R.id.menu_comments).setVisible(false);
		}

		return true;
	}

	/**
	 * Reads the "onlyWifiPref" boolean, falling back to false if the read throws.
	 */
	private Boolean getOnlyWifiPref(){
		Boolean res = false;
		
		try{
			Log.d("Rutas GDL", "getOnlyWifiPref()");
			res = prefs.getBoolean("onlyWifiPref", false);
		} catch (Exception e){
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
			res = false;
		}
		
		return res;		
	}

	/**
	 * Recursively detaches background drawable callbacks and empties every view group. AdapterView
	 * is skipped because removeAllViews throws UnsupportedOperationException on it.
	 */
	private void unbindDrawables(View view) {
		if(view != null){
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

	@Override
	public void onDestroy() {
		if (adView != null){
			adView.destroy();
		}
		// Markers are removed from the map before the fields are cleared, so none remain attached.
		if(arrows1 != null){
			for(Marker m : arrows1)
				m.remove();
			
			arrows1 = null;
		}
		if(arrows2 != null){
			for(Marker m : arrows2)
				m.remove();
			
			arrows2 = null;
		}
		
		// Unbinds the whole view tree under the root layout before super.onDestroy.
		View v = findViewById(R.id.relativeLayoutSR);

		if(v != null){
			unbindDrawables(v);
		}

		
		if(adView != null){
			adView.destroy();
		}

		super.onDestroy();	

		System.gc();

	}

	@Override
	public void onPause() {
		Log.d("SolbeRo", "onPause()");

		if(adView != null){
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d("SolbeRo", "onResume()");
		super.onResume();
		// Requests the map again if it has not arrived yet.
		setUpMapIfNeeded();

		// The ad is resumed only when the online check passes.
		if(NetworkManager.onlineCheck(this)){
			if(adView != null){
				adView.resume();
			}
		}
	}
	
	/**
	 * The map arrives through onMapReady. The drawing methods use mMap directly, so the tasks'
	 * results wait for it.
	 */
	private void setUpMapIfNeeded() {
	    // A failed initialization is logged and ignored; the map is still requested below.
	    try {
	        MapsInitializer.initialize(this);
	    } catch (Exception e) {
	        ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
	    }
	    
	    // Each call while mMap is null registers one more callback, and every one of them sets
	    // mMap and recentres the camera.
	    if (mMap == null) {
	        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map2))
	                .getMapAsync(this);
	    }
	}
	
	/**
	 * A task's result can come before the map: then draw runs once the map is handed over, and
	 * this returns true.
	 */
	private boolean waitForMap(final Runnable draw) {
		// Returning false tells the caller the map is ready, so it draws right away.
		if(mMap != null){
			return false;
		}
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map2)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				mMap = map;
				draw.run();
			}
		});
		return true;
	}

	/**
	 * Centres the camera on a fixed point at zoom 13; failures are only printed.
	 */
	private void setUpMap() {		
		LatLng defaultll = new LatLng(20.67359, -103.343803);		

		try {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultll,13));
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Draws the two GeoPoint lists of an IComplexRoute as polylines and grows one bounds builder
	 * with every point. Any failure, such as both lists being empty so that build() throws
	 * IllegalStateException, is logged and leaves routeBounds unchanged.
	 */
	protected void drawResultsFromDB(IComplexRoute route){		
		
		if (route == null){
			return;
		}
		
		try{
		
		// Replaced on every draw, so it holds only the latest two polylines.
		polylines = new ArrayList<Polyline>(2);
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		
		int[] colors = new int[100];
		// Only the first two slots are used: the first path takes colors[0] and the second takes
		// colors[1], both at alpha 180 of 255.
		colors[0] = Color.argb(180,194,35,47);
		colors[1] = Color.argb(180,42,46,179);
		
		List<GeoPoint> geopoints1 = route.getRoute();
		List<GeoPoint> geopoints2 = route.getRoute2();
		List<LatLng> coords1 = new ArrayList<LatLng>();
		List<LatLng> coords2 = new ArrayList<LatLng>();
		
		for (GeoPoint gp : geopoints1) {
			LatLng ll = new LatLng(gp.getLat(), gp.getLon());
			coords1.add(ll);
			boundsBuilder = boundsBuilder.include(ll);
		}
		
		for (GeoPoint gp : geopoints2) {
			LatLng ll = new LatLng(gp.getLat(), gp.getLon());
			coords2.add(ll);
			boundsBuilder = boundsBuilder.include(ll);
		}

		final PolylineOptions plo1 = new PolylineOptions().addAll(coords1);
		final PolylineOptions plo2 = new PolylineOptions().addAll(coords2);
		
		plo1.color(colors[0]);
		plo1.width(8f);
		plo1.visible(true);
		
		plo2.color(colors[1]);
		plo2.width(8f);
		plo2.visible(true);

		Polyline p1 = mMap.addPolyline(plo1);
		polylines.add(p1);

		Polyline p2 = mMap.addPolyline(plo2);
		polylines.add(p2);
		
		// Arrow lists go into fields for onDestroy; the start and end marker lists returned below
		// are discarded.
		arrows1 = addArrows(p1, mMap);
		arrows2 = addArrows(p2, mMap);
		
		addStartAndEndPoints(p1, mMap);
		addStartAndEndPoints(p2, mMap);
		
		// Each draw adds another label to rName instead of replacing the previous one.
		TextView tv = new TextView(this);
		tv.setText(route.getName());
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setBackgroundColor(Color.BLACK);
		tv.setTextSize(20f);
		
		rName.addView(tv);
		
		routeBounds = boundsBuilder.build();
		
		// Padding shrinks the map's usable area from the bottom, so later bounds fits keep
		// padding_bottom pixels clear.
		mMap.setPadding(0, 0, 0, padding_bottom);
		
		} catch (Exception e){
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);		
		}
		
	}
	
	/**
	 * Expects JSON with "encodedPath", "encodedPath2" and "name". Each path is passed through
	 * decodeRoute and then decodeGPolyline, and each Double[] is read as [latitude, longitude]. A
	 * missing key throws JSONException, which is logged; if it is thrown before addPolyline,
	 * nothing is drawn.
	 */
	protected void drawResults(String route){		
		
		try{
		
			// Null or empty text, as from a failed or interrupted fetch, draws nothing.
			if(route == null || route.equalsIgnoreCase("")){
				return;
			}
		
		polylines = new ArrayList<Polyline>(2);
		
		JSONObject json = new JSONObject(route);
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		
		int[] colors = new int[100];
		colors[0] = Color.argb(180,194,35,47);
		colors[1] = Color.argb(180,42,46,179);
		
		String encodedPath = json.getString("encodedPath");
		String encodedPath2 = json.getString("encodedPath2");
		
		String decodedPath = GeoOperationUtils.decodeRoute(encodedPath);
		String decodedPath2 = GeoOperationUtils.decodeRoute(encodedPath2);

		List<Double[]> list1 = GeoOperationUtils.decodeGPolyline(decodedPath);
		List<Double[]> list2 = GeoOperationUtils.decodeGPolyline(decodedPath2);

		List<LatLng> coords1 = new ArrayList<LatLng>();
		List<LatLng> coords2 = new ArrayList<LatLng>();
		
		for (Double[] latLng : list1) {
			LatLng ll = new LatLng(latLng[0], latLng[1]);
			coords1.add(ll);
			boundsBuilder = boundsBuilder.include(ll);
		}
		
		for (Double[] latLng : list2) {
			LatLng ll = new LatLng(latLng[0], latLng[1]);
			coords2.add(ll);
			boundsBuilder = boundsBuilder.include(ll);
		}
		
		final PolylineOptions plo1 = new PolylineOptions().addAll(coords1);
		final PolylineOptions plo2 = new PolylineOptions().addAll(coords2);
		
		plo1.color(colors[0]);
		plo1.width(8f);
		plo1.visible(true);
		
		plo2.color(colors[1]);
		plo2.width(8f);
		plo2.visible(true);

		Polyline p1 = mMap.addPolyline(plo1);
		polylines.add(p1);

		Polyline p2 = mMap.addPolyline(plo2);
		polylines.add(p2);
		
		arrows1 = addArrows(p1, mMap);
		arrows2 = addArrows(p2, mMap);
		
		addStartAndEndPoints(p1, mMap);
		addStartAndEndPoints(p2, mMap);

		TextView tv = new TextView(this);
		tv.setText(json.getString("name"));
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setBackgroundColor(Color.BLACK);
		tv.setTextSize(20f);
		
		rName.addView(tv);
		
		routeBounds = boundsBuilder.build();
		
		mMap.setPadding(0, 0, 0, padding_bottom);
		
		} catch (JSONException e){			
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		} catch (Exception e){
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);		
		}
		
	}

	/**
	 * Loads the route from the local database off the main thread and draws it in onPostExecute.
	 */
	final class GetRouteFromSQLLiteTask extends AsyncTask<Void, Void, IComplexRoute> {

		private String rid;
		private Exception doInBackgroundException = null;
		
		public GetRouteFromSQLLiteTask(String rid) {
			super();
			this.rid = rid;
		}

		@Override
		protected IComplexRoute doInBackground(Void... params) {
			IComplexRoute croute = null;
			
			try{
				
				// Creates the helper if onCreate did not, which happens when onCreate found a
				// connection.
				if(rslh == null){
					rslh = RoutesSQLiteHelper.getInstance(ShowRouteActivity.this);
				}
				
				// A null or non-numeric rid throws NumberFormatException here; it is recorded like
				// any other error.
				IERoute r = rslh.getRoute(Integer.parseInt(rid));
				
				croute = new ERouteAdapter(r);
				
			}catch(Exception e){
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				// The error is kept for onPostExecute, which runs on the main thread, to decide
				// whether to draw.
				doInBackgroundException = e;
			}
			
			return croute;
		}

		@Override
		protected void onPostExecute(IComplexRoute result) {

			// If the map is missing, the same result is drawn later, once the map arrives.
			if(waitForMap(new Runnable() {
				@Override
				public void run() {
					onPostExecute(result);
				}
			})){
				return;
			}

			if(doInBackgroundException == null){

				LatLng defaultll = new LatLng(20.67359, -103.343803);				

				try {
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultll,13));

				} catch (Exception e) {
					e.printStackTrace();
				}				
				drawResultsFromDB(result);
				
				// Fit the route once, on the first camera change, then stop listening
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition position) {
						try {
							mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(routeBounds,10));
						} catch (NullPointerException e) {
							ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
							try {
								MapsInitializer.initialize(ShowRouteActivity.this);
							} catch (Exception e2) {
								ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e2);
								return;
							}
							
							try {
								mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(routeBounds,10));
							} catch (Exception e2) {
								//fail
							}
						} catch (Exception e) {						
							ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);							
						} finally{							
							mMap.setOnCameraChangeListener(null);
						}
					}
				});

			} else{
				System.err.println("There was an exception in doInBackground(): "+this.doInBackgroundException.getLocalizedMessage());
			}

			// Clears the stored error once it has been handled.
			doInBackgroundException = null;

		}

	}
	
	/**
	 * Fetches the route JSON over HTTP, moving to a mirror server after a timeout, and draws it on
	 * the main thread.
	 */
	private final class GetRouteJSONTask extends AsyncTask<Void, Void, String> {

		private String rid;
		private Exception doInBackgroundException = null;
		/**
		 * Counts timeouts across the recursive calls of read for this task.
		 */
		private int retries = 0;

		GetRouteJSONTask(String rid){
			super();
			this.rid = rid;
		}

		/**
		 * Builds the request URL from baseUrl and rid. Example: the main server times out, so
		 * retries becomes 1 and read calls itself with the mirror base; if the mirror also times
		 * out, retries becomes 2, which is at least 2, and the exception goes to doInBackground.
		 */
		private String read(String baseUrl) throws MalformedURLException,IOException, SocketTimeoutException {
			String result = null;

			// An interrupted thread returns null, which drawResults treats as nothing to draw.
			if(Thread.currentThread().isInterrupted()){
				return null;
			}

			String url = baseUrl + "/getRouteJSON.php?rid=" + rid;

			try{
				result = ShowRouteActivity.this.doGetRequest(url);
			} catch (SocketTimeoutException e){
				Log.d("SolbeRo", "uuu SocketTimeoutException");
				retries ++;

				if(retries >= 2){
					throw e;
				}

				// Retry once against the mirror server
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				return read("http://www.maps-mirror.example/mapas");
			}

			return result;
		}//read


		@Override
		protected String doInBackground(Void... params) {
			String result = null;

			try {
				// A null rid skips the request, and the null result draws nothing.
				if(rid != null){
					result = read("http://maps-main.example/mapas");
				}
			} catch (MalformedURLException e) {
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				doInBackgroundException = e;
			} catch (SocketTimeoutException e){
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				doInBackgroundException = e;			
			} catch (IOException e){
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				doInBackgroundException = e;
			} catch (Exception e){
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				doInBackgroundException = e;
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			if(waitForMap(new Runnable() {
				@Override
				public void run() {
					onPostExecute(result);
				}
			})){
				return;
			}

			// Draws only when the fetch raised no exception; otherwise the error is printed and
			// the map keeps its default view.
			if(doInBackgroundException == null){
				LatLng defaultll = new LatLng(20.67359, -103.343803);

				try {
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultll,13));

				} catch (Exception e) {
					e.printStackTrace();
				}

				drawResults(result);
				
				// Fit the route once, on the first camera change, then stop listening
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition position) {						
						try {							
							mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(routeBounds,10));							
						} catch (NullPointerException e) {
							ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
							try {
								MapsInitializer.initialize(ShowRouteActivity.this);
							} catch (Exception e2) {
								ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e2);
								return;
							}
							
							try {
								mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(routeBounds,10));
							} catch (Exception e2) {
								//fail
							}
						} catch (Exception e) {						
							ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);							
						} finally{							
							mMap.setOnCameraChangeListener(null);
						}						
					}
				});

			} else{
				System.err.println("There was an exception in doInBackground(): "+this.doInBackgroundException.getLocalizedMessage());
			}

			doInBackgroundException = null;
		}	
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		setUpMap();
	}
	
	/**
	 * Start markers are shifted down and left by this many degrees, end markers up and right.
	 * Example: a start point at (10.0, 20.0) is placed at (9.99999, 19.99999).
	 */
	public static final double START_END_POINTS_OFFSET = 0.00001d;

	private Marker drawStartPoint(LatLng startPoint, GoogleMap maps){
		Marker marker = null;

		try{
			marker = maps.addMarker(new MarkerOptions()
			.position(new LatLng(startPoint.latitude - START_END_POINTS_OFFSET,
					startPoint.longitude - START_END_POINTS_OFFSET))
					.icon(BitmapDescriptorFactory.fromBitmap(startPointBitmap)));
		} catch(Exception e){
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}

		return marker;
	}
	
	private Marker drawEndPoint(LatLng endPoint, GoogleMap maps){
		Marker marker = null;

		try{
			marker = maps.addMarker(new MarkerOptions()
			.position(new LatLng(endPoint.latitude + START_END_POINTS_OFFSET,
					endPoint.longitude + START_END_POINTS_OFFSET))
					.icon(BitmapDescriptorFactory.fromBitmap(endPointBitmap)));
		} catch(Exception e){
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}

		return marker;
	}
	
	/**
	 * Puts a marker on the first and last point of the polyline. An empty polyline makes
	 * points.get(0) throw; the error is logged and an empty list is returned.
	 */
	private List<Marker> addStartAndEndPoints(Polyline p, GoogleMap maps){
		List<Marker> startEndPoints = null;

		try{
			List<LatLng> points = p.getPoints();
			startEndPoints = new ArrayList<Marker>();

			Marker startPoint = drawStartPoint(points.get(0), maps);
			Marker endPoint = drawEndPoint(points.get(points.size() - 1), maps);
			
			startEndPoints.add(startPoint);
			startEndPoints.add(endPoint);
			
		} catch(Exception e){
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}

		return startEndPoints;
	}

	/**
	 * Places an arrow at points 1, 33, 65 and so on, each aimed from point indexA towards point
	 * indexA+2. Example: 70 points give arrows at 1 and 33, since 65 is greater than 70-32=38.
	 * Fewer than 33 points give no arrows.
	 */
	private List<Marker> addArrows(Polyline p, GoogleMap maps){
		List<Marker> arrows = null;

		try{
			List<LatLng> points = p.getPoints();
			arrows = new ArrayList<Marker>();
			int indexA = 1;
			int indexB = indexA + 2;

			while(indexA <= points.size() - 32){
				arrows.add(drawArrow(points.get(indexA), points.get(indexB), maps));
				indexA += 32;
				indexB = indexA + 2;
			}

		} catch(Exception e){
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}

		return arrows;
	}
	
	/**
	 * Rotates a new copy of the arrow bitmap by the angle from MathUtils.getAngle, in degrees, and
	 * anchors the marker at origin. Returns null if anything fails.
	 */
	private Marker drawArrow(LatLng origin, LatLng destination, GoogleMap maps){
		Marker m = null;

		try{
			double angle = MathUtils.getAngle(origin, destination);
			double tangent = Math.tan(Math.toRadians(angle));

			Matrix matrix = new Matrix();
			matrix.postRotate((float)angle);

			Bitmap rotatedBitmap = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(), matrix, true);

			m = maps.addMarker(new MarkerOptions().position(
					new LatLng(origin.latitude, origin.longitude))
					.icon(BitmapDescriptorFactory.fromBitmap(rotatedBitmap)));

			matrix.reset();

		} catch(Exception e){
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}

		return m;
	}
	
	/**
	 * clear removes every polyline and marker from the map, but the list fields keep their
	 * references.
	 */
	public void removeAllPolilynes(){
		try{
			mMap.clear();			
		}catch(Exception e){
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);		
		} 
	}
	
	/**
	 * Comments opens RouteCommentsActivity with the post and route ids; settings opens
	 * Preferences; about shows a dialog with the local database version.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("SolbeRo", String.valueOf(item.getItemId()));

		switch (item.getItemId()) {

		case R.id.menu_comments:

			Intent intent = new Intent(getApplicationContext(),RouteCommentsActivity.class);

			Bundle extras = new Bundle();

			extras.putString("postID",pid);
			extras.putString("routeID",rid);

			intent.putExtras(extras);
			startActivity(intent);

			return super.onOptionsItemSelected(item);

		case R.id.menu_settings:

			intent = new Intent(getBaseContext(), Preferences.class);
			this.startActivity(intent);

			return super.onOptionsItemSelected(item);

		case R.id.menu_about:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			View v = inflater.inflate(R.layout.dialog_about, null);
			SharedPreferences prefs = getSharedPreferences(
					"com.solbero.app", Context.MODE_PRIVATE);
			// Read from the app's private preferences, falling back to DEFAULT_LOCAL_DB_VERSION
			// from AppConstants; a stored 3 is shown as "Versión BD 3.0".
			Long dbVersion = prefs.getLong("com.solbero.app.dbversion", DEFAULT_LOCAL_DB_VERSION);
			TextView aboutDBVersion = (TextView) v.findViewById(R.id.about_db_ver);
			aboutDBVersion.setText("Versión BD " + dbVersion + ".0");

			builder.setView(v)
			.setTitle("Acerca de")
			.setIcon(R.drawable.ic_launcher)
			.setNeutralButton("Cerrar",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			AlertDialog about = builder.create();

			about.show();

			return super.onOptionsItemSelected(item);

		default:
			break;
		}

		// Items not handled above return false so other handlers can take them.
		return false;
	}
}
