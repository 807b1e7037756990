/*
 * Shows a map with one draggable search marker, and draws every route found within a search radius
 * of the point the user picks by long-pressing the map or dropping the marker. Each search runs
 * through drawNearRoutes. It clears the previous drawing and cancels pending tasks. It then starts
 * either a network query (GetNearRoutesJSONTask) or a local database query
 * (GetNearRoutesFromSQLLite), chosen by connectivity and the Wi-Fi-only preference. Both tasks
 * finish on the UI thread in a draw method. That method adds two polylines per route, each with
 * direction arrows and start/end markers, plus a colored checkbox that isolates that route. The
 * search point, radius, polylines and checkbox lists are shared between searches, tasks and
 * lifecycle callbacks, and the map must be ready (onMapReady) before any search runs, including
 * one restored from saved state or intent params.
 */
package com.solbero.app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManuallySNRActivity extends BaseActivity 
													implements AppConstants, OnMapReadyCallback {
	/**
	 * Used twice: as the initial capacity of polylines and as the stride between arrow markers in
	 * addArrows, so changing it changes arrow density too.
	 */
	public static final int DEFAULT_INIT_NUM_PAM = 32;
	public static final int SLIDE_ANIMATION_DURATION = 300;
	public static final float DEFAULT_DISTANCE_BETWEEN_LOC_UPDATES = 29;
	public static final long DEFAULT_TIME_BETWEEN_LOC_UPDATES = 10 * 1000;
	public static final int DEFAULT_ZOOM = 13;
	/**
	 * Fallback search radius, used when nratio is below 10 and the preference cannot be read; the
	 * database task divides it by 1000, so 250 becomes 0.25.
	 */
	public static final int DEFAULT_NEAR_ROUTES_RATIO = 250;
	
	/**
	 * Subtracted from both coordinates of a path's first point and added to both of its last
	 * point, so start and end circles are drawn apart even when a route begins and ends at the
	 * same place.
	 */
	public static final double START_END_POINTS_OFFSET = 0.00001;
	
	private AdView adView;
	private GoogleMap mMap;
	private boolean isInForeground;
	private ImageButton hideButton = null;
	private ImageButton showButton = null;
	private Button gotoButton = null;
	private List<CheckBox> rCheckboxesList;
	private LinearLayout rList;
	private ScrollView sVList;
	private Bitmap arrowBitmap;
	private Bitmap startPointBitmap;
	private Bitmap endPointBitmap;
	/**
	 * One entry per drawn path, two per route, pairing the line with the markers that must be
	 * shown, hidden or removed together with it.
	 */
	private List<PolylineAndMarkers> polylines;
	private Typeface robotoTypeFace;
	private AlertDialog internetAlert = null;

	/**
	 * -1 means unset; any value below 10 is ignored in favor of the "listPref" preference. Only
	 * initialSearch assigns it, from the params string.
	 */
	private int nratio = -1;
	private ProgressDialog loadingDialog = null;
	/**
	 * The single draggable search marker; hide and remove loops skip it so clearing routes never
	 * deletes it.
	 */
	private Marker mSNRMarker = null;
	private SharedPreferences prefs;

	/**
	 * Opened in onCreate only when starting offline, otherwise lazily by the database task; closed
	 * in onDestroy.
	 */
	private RoutesSQLiteHelper rslh = null;

	/**
	 * Cache of every active route wrapped as IComplexRoute, filled by the first database search
	 * and reused by later ones.
	 */
	private List<IComplexRoute> allRoutes = null;

	/**
	 * Last searched point; read by the goto button and written into saved instance state.
	 */
	private LatLng loc = null;

	/**
	 * Every search task started; cancelAllBackgroundTasks cancels the running ones and empties the
	 * list before each new search.
	 */
	private List<AsyncTask<Void, Void, ?>> tasks = new ArrayList<AsyncTask<Void, Void, ?>>();

	/**
	 * Keeps the connectivity receiver from toasting on the first broadcast it gets; only later
	 * changes produce a toast.
	 */
	private boolean firstOffOnMsg = true;

	private Boolean onlyWifi = false;
	private BroadcastReceiver networkStateReceiver = null;
	private BroadcastReceiver finishReceiver = null;
	/**
	 * Only the "no routes found" toasts are stored here, so back, pause and destroy can cancel
	 * them.
	 */
	private List<Toast> toasts = new ArrayList<Toast>();
	/**
	 * Minimum bottom map padding in pixels, applied once results are listed; onCreate raises it to
	 * 18% of the screen height when that is larger.
	 */
	public int padding_bottom = 142;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Get preference for wifi-only
	    prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Read before building the dialog, because the dialog text and the connectivity test both
		// depend on it.
		onlyWifi = getOnlyWifiPref();	    
		
		// Any exception during setup is only logged, and the steps after the failing one are
		// skipped.
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("No se ha detectado conexión a internet " + (onlyWifi ? "a través de Wifi" : "") 
								+ ". Algunas de las funciones de Rutas GDL pudieran no estar disponibles.")
			       .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {			           
						@Override
						public void onClick(DialogInterface dialog, int id) {
				           //do nothing
					}
			       });
			internetAlert = builder.create();
			
			// Wi-Fi-only users count as connected only on Wi-Fi; others pass with any online
			// connection.
			boolean isConnected = false;
			if(onlyWifi){
				isConnected = NetworkManager.isWifiConnection(this);
			} else {
				isConnected = NetworkManager.onlineCheck(this);
			}
			
			if(!isConnected){
				// The offline-map notice appears at most once: the flag is stored only when the
				// user presses OK, so dismissing it any other way shows it again next time.
				boolean firstTimeOfflineMapWarned = prefs.getBoolean("firstTimeOfflineMapWarned", false);
				if(!firstTimeOfflineMapWarned){
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setTitle("Rutas GDL");
					alertDialogBuilder.setMessage("Es necesario conectar la App a internet por lo menos una vez para que el mapa no solo muestre una cuadrícula en el modo Sin Conexión.")
					       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					    	   @Override
								public void onClick(DialogInterface dialog, int which) {
								   prefs.edit().putBoolean("firstTimeOfflineMapWarned", true).apply();
							   }
						   })
					       .setCancelable(false)
					       .create()
					       .show();
				}
				
				// Opened up front because searches made while offline query the local database.
				rslh = RoutesSQLiteHelper.getInstance(this);
			}
			
			// Inflate layout	
			setContentView(R.layout.activity_snr);
			
			// Init Bitmaps
			BitmapFactory.Options opts = new BitmapFactory.Options();
	    	opts.inPreferredConfig = Bitmap.Config.RGB_565; // Reduces Bitmap size to 2 bytes per pixel
	    	arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow, opts);
	    	startPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle_green);
	    	endPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle_red);
	    	// Sized for a typical result set; it grows past this if needed.
	    	polylines = new ArrayList<PolylineAndMarkers>(DEFAULT_INIT_NUM_PAM);
	    	// Get the list view
	    	rList = (LinearLayout)findViewById(R.id.rList);
	    	sVList = (ScrollView)findViewById(R.id.scrollView1);
	    	// Get the show, hide and goto buttons
	    	showButton = (ImageButton)findViewById(R.id.showBtn);
	    	hideButton = (ImageButton)findViewById(R.id.hideBtn);
	    	gotoButton = (Button)findViewById(R.id.buttonGT);
	    	showButton.setVisibility(View.INVISIBLE);
	    	hideButton.setVisibility(View.INVISIBLE);
			adView = (AdView)this.findViewById(R.id.adView);
			
	    	// Hidden until drawNearRoutes runs for the first time, which also guarantees loc is
	    	// set when it is clicked.
	    	gotoButton.setVisibility(View.GONE);
	    	// Shown once a point has been searched: routes from that point to a destination.
	    	gotoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabled so a double tap cannot open the destination screen twice; onResume
					// enables it again on return.
					v.setEnabled(false);
					Intent intent = new Intent(ManuallySNRActivity.this, DestinationActivity.class);
					// Passed as a single "lat,lon" string.
					intent.putExtra("startLoc", loc.latitude + "," + loc.longitude);
					startActivity(intent);
				}
			});
	    	
	    	// Set minimum bottom_padding of the map
	    	int dynamic_padding_bottom = (int) ( (getApplicationContext().getResources().getDisplayMetrics().heightPixels) *0.18);
	    	padding_bottom = padding_bottom >= dynamic_padding_bottom ?  
	    			padding_bottom
	    			:
	    			dynamic_padding_bottom;
	    	
	    	// Network State Listener
	    	networkStateReceiver = new BroadcastReceiver(){	        
	            @Override
	            public void onReceive(Context context, Intent intent) {
	                Log.w("Network Listener", "Network Type Changed");
	                // Looked up on each broadcast; the banner text is empty when online and reads
	                // offline-mode on a white background otherwise.
	                TextView tOff= (TextView) ManuallySNRActivity.this.findViewById(R.id.tOff);
	                String modo = "";
	                boolean isConnected = false;
	                if(onlyWifi){
	                	isConnected = NetworkManager.isWifiConnection(ManuallySNRActivity.this);
	                } else {
	                	isConnected = NetworkManager.onlineCheck(ManuallySNRActivity.this);
	                }
	                if(isConnected){// app is online
	                	modo = "Modo En Línea";
	                	tOff.setText("");
	                	tOff.setBackgroundColor(Color.TRANSPARENT);	                	
	                }else{// app is offline
	                	modo = "Modo Sin Conexión";
	                	tOff.setText("Modo Sin Conexión");
	                	tOff.setBackgroundColor(Color.WHITE);	                	
	                }
	                // The app notify the user each time its offline or online status changes (but not the first time)
	                if(!firstOffOnMsg && isInForeground){	                	
	                	Toast.makeText(getApplicationContext(), modo, Toast.LENGTH_SHORT).show();
	                }
	                firstOffOnMsg = false;
	            }
	        };
	        // Registered here and unregistered in onDestroy, so the banner keeps tracking
	        // connectivity while paused.
	        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	        registerReceiver(networkStateReceiver, intentFilter);	

			// Receiver to finish this activity when the finish broadcast is received
	        finishReceiver = new BroadcastReceiver() {
	    	    @Override
	    	    public void onReceive(Context context, Intent intent) {
	    	        String action = intent.getAction();
	    	        // Lets other screens close this one by sending this action; the filter already
	    	        // limits delivery to it.
	    	        if (action.equals("finish_activity_SNR")) {
	    	        	Log.i("SolbeRo", "Broadcast received, closing activity...");
	    	        	ManuallySNRActivity.this.finish();
	    	        }
	    	    }
	    	};

	    	this.registerReceiver(finishReceiver, new IntentFilter("finish_activity_SNR"));

	    	
	    	robotoTypeFace = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf");

			// The view returned by AdCreator replaces the one found in the layout and is the one
			// paused, resumed and destroyed later.
			adView = AdCreator.createAdView(adView);
			
			// Applies the font to the whole window tree, so it must run after setContentView.
			FontUtils.setRobotoFont(this, (ViewGroup)getWindow().getDecorView());
			
		}  catch (Exception e) {	    	
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
	    }
	     
	}
		
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	    // Save the current search location and ratio
		if(loc != null){			
			
			// Same radius rule as both search tasks: nratio of 10 or more wins, else the stored
			// preference, else 250.
			String ratio;
			if(nratio < 10){
				ratio = getRatioPref();
				if(ratio == null){
					ratio = String.valueOf(DEFAULT_NEAR_ROUTES_RATIO);
				}
			} else {
				ratio = String.valueOf(nratio);
			}
			// Produces a string such as "#ratio=300&lat=1.5&lon=2.5", the exact format
			// initialSearch parses back.
			savedInstanceState.putString("params", "#ratio=" + ratio + "&lat=" + loc.latitude + "&lon=" + loc.longitude);
			Log.d("SolbeRo", "--------- onSaveInstanceState() params");
		}
	    
	    // Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Always call the superclass so it can restore the view hierarchy
	    super.onRestoreInstanceState(savedInstanceState);
	    
	    // Restore state members from saved instance
	    String params = savedInstanceState.getString("params");
	    if(!StringUtils.isEmpty(params)){
	    	Log.d("SolbeRo", "--------- onRestoreInstanceState() params");
			// initialSearch reads params only from the intent, so the saved value is copied there;
			// onMapReady also runs initialSearch from this same extra.
			getIntent().putExtra("params", params);
			initialSearch();
	    	
	    }
	}
	
	/**
	 * Returns the stored radius string, defaulting to 250; returns null only when reading throws,
	 * for instance when the key holds another type.
	 */
	private String getRatioPref(){    	
    	try {
			return prefs.getString("listPref", String.valueOf(DEFAULT_NEAR_ROUTES_RATIO));
		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
			return null;
		}
    }

	/**
	 * Falls back to false when the preference cannot be read, which means any connection counts as
	 * online.
	 */
	private Boolean getOnlyWifiPref(){    	
    	try {
			Log.d("Rutas GDL", "getOnlyWifiPref()");
			return prefs.getBoolean("onlyWifiPref", false);
		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
			return Boolean.FALSE;
		}
    }

	// Method for garbage collection after removing a Layout
	private void unbindDrawables(View view) {
		// Recurses only into views that have a background: it clears the drawable callback, then
		// empties child groups. AdapterView is skipped because it does not support removeAllViews.
		if(view != null){

			if (view.getBackground() != null)
			{
				view.getBackground().setCallback(null);
				if (view instanceof ViewGroup && !(view instanceof AdapterView))
		        {
		            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
		            {
		                unbindDrawables(((ViewGroup) view).getChildAt(i));
		            }
		            ((ViewGroup) view).removeAllViews();
		        }
			}

		} else {
			android.util.Log.w("SolbeRo", "unbindDrawables view is null");
		}
    }
	
	/**
	 * Exceptions are swallowed per toast so one failure does not stop the others from being
	 * cancelled.
	 */
	private void cancelToasts(){
		if(toasts.size()>0){
			for(Toast toast : toasts){
				try{
					Log.d("SolbeRo", "bbbb Toast cancelled.");
					toast.cancel();
				} catch (Exception e){
					
				}
			}
			
		}
	}
	
	@Override
    public void onBackPressed(){
    	cancelToasts();
    	super.onBackPressed();
    }
	
	@Override 
	protected void onDestroy() {
		Log.d("SolbeRo", "onDestroy()");
		cancelToasts();
		// The null checks cover the case where onCreate failed before registering the receivers.
		if(networkStateReceiver!=null){
			unregisterReceiver(networkStateReceiver);
		}
		if(finishReceiver!=null){
			unregisterReceiver(finishReceiver);
		}
		// Also dismisses any loading dialog left from a database search.
		cancelAllBackgroundTasks();
		if(rslh != null){
			rslh.close();
		}
		
		// Remove all markers from the map
		if(polylines != null){
			// Only the markers are removed here; the list is then dropped and recreated by the
			// draw methods if they run again.
			for(PolylineAndMarkers pmList : polylines){
				for(Marker m: pmList.getMarkers()){
					m.remove();
				}
			}
			
			polylines = null;
		}
		
		View view = findViewById(R.id.relativeLayoutSNR);
		if(view != null){
			unbindDrawables(view);
		}
		
		if (adView != null) {
            adView.destroy();
        }

		super.onDestroy();
		System.gc();
	}
	
	@Override 
	protected void onPause() {
		Log.d("SolbeRo", "onPause()");
		// Clearing this stops connectivity toasts while the screen is not visible.
		isInForeground = false;
		cancelToasts();
		if(adView != null){
			adView.pause();			
		}
		super.onPause();
		
	}
	
	@Override
	protected void onResume() {
		Log.d("SolbeRo", "onResume()");
	    super.onResume();
	    isInForeground = true;
	    // Re-enabled because the goto click disables it before leaving for the destination screen.
	    gotoButton.setEnabled(true);
		// Requests the map only while mMap is still unassigned.
		setUpMapIfNeeded();
		// Ads resume only with an online connection, using the general check regardless of the
		// Wi-Fi-only preference.
		if(NetworkManager.onlineCheck(ManuallySNRActivity.this)){
			if(adView != null){
					adView.resume();
					
			}
		}
		
	}

	/**
     * Slides the givens view to Left
     * @param view - View to slide to the left
     */
    private void slideViewToLeft(View view){
        // Moves the view by its own width to the left over SLIDE_ANIMATION_DURATION milliseconds.
        TranslateAnimation animate = new TranslateAnimation(
            0,                 // fromXDelta
            -view.getWidth(),  // toXDelta
            0,                 // fromYDelta
            0);                // toYDelta
        animate.setDuration(SLIDE_ANIMATION_DURATION);
        view.startAnimation(animate);
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Slides the given view to right
     * @param view - View to slide to the right
     */
    private void slideViewToRight(View view){
        // Starts one view-width to the left and moves back into place.
        TranslateAnimation animate = new TranslateAnimation(
             -view.getWidth(),  // fromXDelta
             0,                 // toXDelta
             0,                 // fromYDelta
             0);                // toYDelta
        animate.setDuration(SLIDE_ANIMATION_DURATION);
        view.startAnimation(animate);
        view.setVisibility(View.VISIBLE);
    } 
    
	
    private void setUpMapIfNeeded() {
    	try {
        // Initializes map services before any map type is used; a failure is logged and map setup
        // still proceeds.
        MapsInitializer.initialize(this);            
    	} catch (Exception e) {
    		ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
    	}
	    
        // Do a null check to confirm that we have not already instantiated the map.
        try {
            // getMapAsync answers through onMapReady, which assigns mMap, so until then repeated
            // onResume calls may request it again.
            if (mMap == null) {
            	((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);                  
            }
        }catch (Exception e) {
        	ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
        }
		
	}
    

    private void setUpMap() throws Exception {
    	Log.d("SolbeRo", "******************************************************************* setUpMap()");

    	mMap.getUiSettings().setMyLocationButtonEnabled(false);
    	
    	// Starting camera center and the initial position of the search marker.
    	LatLng gdl =  new LatLng(20.6735900,-103.3438030);
        
        try {
        	mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gdl, DEFAULT_ZOOM));        		
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // The draggable search marker; both a long press and the end of a drag start a new search
        // from its position.
        mSNRMarker = mMap.addMarker(new MarkerOptions().position(gdl).draggable(true));
        
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {			
			@Override
			public void onMapLongClick(LatLng lt) {
				try {
					
					// The marker is moved before searching so it sits at the new point while
					// routes load.
					mSNRMarker.setPosition(lt);
					drawNearRoutes(lt);
					mSNRMarker.hideInfoWindow();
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
			public void onMarkerDragEnd(Marker marker) {
				try {
					// Only drops of the search marker trigger a search.
					if(marker.equals(mSNRMarker)){
						LatLng lt = marker.getPosition();
						drawNearRoutes(lt);
						mSNRMarker.hideInfoWindow();
					}
				} catch (Exception e) {
					ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				}
				
			}
			@Override
			public void onMarkerDrag(Marker marker) {
			}
		});


    }

	private void initialSearch(){
		String params = getIntent().getStringExtra("params");
		if(!StringUtils.isEmpty(params)){
			// params look like: #ratio=300&lat=...&lon=...
			try {				
				Log.d("SolbeRo", "+++++++++++++++++++++++" + params);
				// Example: "#ratio=300&lat=1.5&lon=2.5" splits into "#ratio=300", "lat=1.5" and
				// "lon=2.5"; the key "#ratio" contains "ratio", so nratio becomes 300, and the
				// other two fill lat and lon.
				String[] ampersandSplit = StringUtils.split(params, "&");
				
				String lat = null;
				String lon = null;
				for(int i = 0; i < ampersandSplit.length; i++){
					String[] equalsSplit = StringUtils.split(ampersandSplit[i], "=");
					String key = equalsSplit[0];
					String value = equalsSplit[1];
					// Keys match by case-insensitive containment, so the leading '#' on the first
					// key does not matter.
					if(StringUtils.containsIgnoreCase(key, "ratio")){
						try {
							// A non-numeric value leaves nratio unchanged, so the preference
							// radius is used.
							nratio = Integer.parseInt(value);		
						} catch (Exception e) {
							e.printStackTrace();
						}							
					}
					if(StringUtils.containsIgnoreCase(key, "lat")){
						lat = value;
					}
					if(StringUtils.containsIgnoreCase(key, "lon")){
						lon = value;
					}
				}
				
				Log.d("SolbeRo", "+++++++++++++++++++++++ lat: " + lat);
				Log.d("SolbeRo", "+++++++++++++++++++++++ lon: " + lon);
				// A missing lat or lon makes parseDouble throw, which the catch below handles by
				// skipping the search.
				LatLng lt = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
				Log.d("SolbeRo", "+++++++++++++++++++++++ loc: " + lt);
				
				// Needs the marker created by setUpMap, so this method must run after the map is
				// ready.
				mSNRMarker.setPosition(lt);
		    	drawNearRoutes(lt);					
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

	}


	@Override
	public void onMapReady(GoogleMap mMap) {
		// Order matters: the field must be assigned before setUpMap, and setUpMap must create the
		// marker before initialSearch moves it.
		this.mMap = mMap;
		try {
		   setUpMap();
		   initialSearch();
		} catch (Exception e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		}
	}
    
    protected void drawResultsFromDB(Map<Integer,IComplexRoute> results){
    	// Null arrives when the database task was interrupted or given bad input; nothing is
    	// drawn.
    	if(results == null){
    		return;
    	}
		// Only this toast is kept in toasts, so it can be cancelled on back, pause or destroy.
		if(results.isEmpty()){
			Toast toast = Toast.makeText(this, "No se encontraron rutas cercanas.", Toast.LENGTH_SHORT);
			toasts.add(toast);
			toast.show();
			return;
		} else if (results.size() == 1){
			Toast.makeText(this, "Se encontró 1 ruta.", Toast.LENGTH_LONG).show();
		} else{
			Toast.makeText(this, "Se encontraron " + results.size() + " rutas.", Toast.LENGTH_LONG).show();
		}
		// One color per route plus one spare; entries are read by index i from 0 to size-1.
		final Integer[] colorsArray = RandomColorGenerator.generateColorsArray(results.size()+1);	// just to be sure there are enough colors
		rCheckboxesList = new ArrayList<CheckBox>(results.size()+1);		// just to be sure
		
		// Starts at -1 and is incremented at the top of the loop, so the first entry uses index 0
		// and label "1) ".
		int i=-1;
		for(Map.Entry<Integer, IComplexRoute> entry: results.entrySet()){
			i++;
			
			IComplexRoute r = entry.getValue();
			
			String id = String.valueOf(r.getId());
			
			// Each route has two paths; both are drawn in the same color and toggled by the same
			// checkbox.
			List<GeoPoint> gPolyline = r.getRoute();
			List<GeoPoint> gPolyline2 = r.getRoute2();
			
			List<LatLng> polyline = new ArrayList<LatLng>();
			List<LatLng> polyline2 = new ArrayList<LatLng>();
			
			for(GeoPoint geoPointArr : gPolyline){
				polyline.add(new LatLng(geoPointArr.getLat(), geoPointArr.getLon()));
			}
			
			for(GeoPoint geoPointArr : gPolyline2){
				polyline2.add(new LatLng(geoPointArr.getLat(), geoPointArr.getLon()));
			}
			
			
			PolylineOptions lineOptions = new PolylineOptions();
			PolylineOptions lineOptions2 = new PolylineOptions();
			lineOptions.addAll(polyline);
			lineOptions2.addAll(polyline2);
			lineOptions.color(colorsArray[i]);
			lineOptions.width(8);
			lineOptions.visible(true);
			lineOptions2.color(colorsArray[i]);
			lineOptions2.width(8);
			lineOptions2.visible(true);
			
			final Polyline line = mMap.addPolyline(lineOptions);
			// Arrow markers come first and the start/end markers are appended, giving one marker
			// list per line.
			List<Marker> allMarkers = addArrows(line, mMap);
			List<Marker> startEndPoints = addStartAndEndPoints(line, mMap);
			allMarkers.addAll(startEndPoints);
			
			// Recreated because onDestroy sets the list to null.
			if(polylines == null){
				polylines = new ArrayList<PolylineAndMarkers>(DEFAULT_INIT_NUM_PAM);
			}
			
			polylines.add(new PolylineAndMarkers(line, allMarkers));
			
			final Polyline line2 = mMap.addPolyline(lineOptions2);
			List<Marker> allMarkers2 = addArrows(line2, mMap);
			List<Marker> startEndPoints2 = addStartAndEndPoints(line2, mMap);
			allMarkers2.addAll(startEndPoints2);
			polylines.add(new PolylineAndMarkers(line2, allMarkers2));
	
			CheckBox r_checkbox =  new CheckBox(this);
			r_checkbox.setText((i+1) + ") " + r.getName());
			r_checkbox.setTextColor(Color.WHITE);
			r_checkbox.setTypeface(robotoTypeFace, Typeface.BOLD);
			r_checkbox.setBackgroundColor(colorsArray[i]);
			// Unchecking the other boxes fires their listeners with false, which briefly shows
			// every route; the hide loop runs after that, so the selection still ends with only
			// this route visible.
			r_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						for(CheckBox otherCheckbox : rCheckboxesList){
							if(!otherCheckbox.equals(buttonView)){
								otherCheckbox.setChecked(false);
							}
						}						
						for(PolylineAndMarkers pmList : polylines){
							Polyline poly = pmList.getPolyline();
							// line and line2 are captured per route, which is how each checkbox
							// knows its own two paths.
							if(poly.equals(line) || poly.equals(line2)){
								poly.setVisible(true);									
								showAllMarkers(pmList);
							} else {
								poly.setVisible(false);
								hideAllMarkers(pmList);
							}
						}
						
					} else {
						// Unchecking the selected box shows every route and marker again.
						for(PolylineAndMarkers pmList : polylines){
							Polyline poly = pmList.getPolyline();
							poly.setVisible(true);									
							showAllMarkers(pmList);
						}
					}
					
				}
			});
			rList.addView(r_checkbox);
			rCheckboxesList.add(r_checkbox);
		}
		

		// Set after the list is filled so the route list at the bottom does not cover map content;
		// removeAllPolilynes resets it to zero.
		mMap.setPadding( 0, 0, 0, padding_bottom);

    }
   

    /**
     * Expects an object with a "routes" array whose items carry "encodedPath", "encodedPath2",
     * "id" and "name".
     */
    protected void drawResultsFromJson(String responseString){
    	System.err.println("uuu json:" + responseString);

    	try {

	    	// An empty body draws nothing; any other unreadable body throws inside the try and is
	    	// only logged.
	    	if(responseString.equalsIgnoreCase("")){
	    		return;
	    	}

	    	JSONObject resultsJson = new JSONObject(responseString);
	    	// A body without "routes" throws JSONException, and nothing is drawn.
	    	JSONArray resultsArr = resultsJson.getJSONArray("routes");	    	
	    	if(resultsArr.length() == 0){
				Toast toast = Toast.makeText(this, "No se encontraron rutas cercanas.", Toast.LENGTH_LONG);
				toasts.add(toast);
				toast.show();
				return;
			} else if (resultsArr.length() == 1){
				Toast.makeText(this, "Se encontro 1 ruta.", Toast.LENGTH_LONG).show();
			} else{
				Toast.makeText(this, "Se encontraron " + resultsArr.length() + " rutas.", Toast.LENGTH_LONG).show();
			}
			final Integer[] colorsArray = RandomColorGenerator.generateColorsArray(resultsArr.length()+1);	// just to be sure there are enough colors
			rCheckboxesList = new ArrayList<CheckBox>(resultsArr.length()+1);		// just to be sure
			
			// decoded points come as [lat, lon]
			for(int i=0; i < resultsArr.length(); i++){	
				JSONObject poJson = resultsArr.getJSONObject(i);	
				String encodedPath = poJson.getString("encodedPath");
				String encodedPath2 = poJson.getString("encodedPath2");
				String id = poJson.getString("id");
				
				// Two decoding steps: decodeRoute first, then decodeGPolyline turns the result
				// into [lat, lon] pairs.
				String decodedRoute = GeoOperationUtils.decodeRoute(encodedPath);
				String decodedRoute2 = GeoOperationUtils.decodeRoute(encodedPath2);
				
				List<Double[]> decodedPolyline = GeoOperationUtils.decodeGPolyline(decodedRoute);
				List<Double[]> decodedPolyline2 = GeoOperationUtils.decodeGPolyline(decodedRoute2);
								
				List<LatLng> polyline = new ArrayList<LatLng>();
				List<LatLng> polyline2 = new ArrayList<LatLng>();
				
				for(Double[] geoPointArr : decodedPolyline){
					polyline.add(new LatLng(geoPointArr[0], geoPointArr[1]));
				}
				
				for(Double[] geoPointArr : decodedPolyline2){
					polyline2.add(new LatLng(geoPointArr[0], geoPointArr[1]));
				}
				
				
				PolylineOptions lineOptions = new PolylineOptions();
				PolylineOptions lineOptions2 = new PolylineOptions();
				lineOptions.addAll(polyline);
				lineOptions2.addAll(polyline2);
				lineOptions.color(colorsArray[i]);
				lineOptions.width(8);
				lineOptions.visible(true);
				lineOptions2.color(colorsArray[i]);
				lineOptions2.width(8);
				lineOptions2.visible(true);
				
				// Drawing mirrors drawResultsFromDB: the first path with its arrows and end
				// markers, then the second path the same way.
				final Polyline line = mMap.addPolyline(lineOptions);
				List<Marker> allMarkers = addArrows(line, mMap);
				List<Marker> startEndPoints = addStartAndEndPoints(line, mMap);
				allMarkers.addAll(startEndPoints);
				
				if(polylines == null){
					polylines = new ArrayList<PolylineAndMarkers>(DEFAULT_INIT_NUM_PAM);
				}
				
				polylines.add(new PolylineAndMarkers(line, allMarkers));
				
				final Polyline line2 = mMap.addPolyline(lineOptions2);
				List<Marker> allMarkers2 = addArrows(line2, mMap);
				List<Marker> startEndPoints2 = addStartAndEndPoints(line2, mMap);
				allMarkers2.addAll(startEndPoints2);
				polylines.add(new PolylineAndMarkers(line2, allMarkers2));

				CheckBox r_checkbox =  new CheckBox(this);
				r_checkbox.setText((i+1) + ") " + poJson.getString("name"));
				r_checkbox.setTextColor(Color.WHITE);
				r_checkbox.setTypeface(robotoTypeFace, Typeface.BOLD);
				r_checkbox.setBackgroundColor(colorsArray[i]);
				// Same exclusive-selection logic as in drawResultsFromDB; a change to one listener
				// should be made in both.
				r_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked){
							for(CheckBox otherCheckbox : rCheckboxesList){
								if(!otherCheckbox.equals(buttonView)){
									otherCheckbox.setChecked(false);
								}
							}
							
							
							for(PolylineAndMarkers pmList : polylines){
								Polyline poly = pmList.getPolyline();
								if(poly.equals(line) || poly.equals(line2)){
									poly.setVisible(true);									
									showAllMarkers(pmList);
								} else {
									poly.setVisible(false);
									hideAllMarkers(pmList);
								}
							}
							
						} else {
							for(PolylineAndMarkers pmList : polylines){
								Polyline poly = pmList.getPolyline();
								poly.setVisible(true);									
								showAllMarkers(pmList);
							}
						}
						
					}
				});
				rList.addView(r_checkbox);
				rCheckboxesList.add(r_checkbox);
			}
			
			mMap.setPadding( 0, 0, 0, padding_bottom);
			
		}  catch (JSONException e) {
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
		} catch (Exception e) {	    	
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
	    }
    }

	private void cancelAllBackgroundTasks(){
		// cancel all background tasks

		for (Iterator<AsyncTask<Void, Void, ?>> iter = tasks.iterator(); iter.hasNext();) {
			AsyncTask<Void, Void, ?> task = iter.next();			
			if(task.getStatus().equals(AsyncTask.Status.RUNNING)){
				task.cancel(true);
			}
			iter.remove();
		}
		
		// Dismisses the database-search progress dialog, since that task's onPostExecute will no
		// longer run.
		if(loadingDialog != null){
			loadingDialog.dismiss();
		}
				
	}
	
    private void drawNearRoutes(LatLng lt){
    	// Order of steps: record the point, show the goto button, clear the old drawing, move the
    	// camera, then cancel earlier tasks so a stale result cannot draw over the new search.
    	loc = lt;
    	gotoButton.setVisibility(View.VISIBLE);
    	removeAllPolilynes(); 
    	
    	mMap.animateCamera(CameraUpdateFactory.newLatLng(lt));
    	
    	cancelAllBackgroundTasks();
    	
    	Boolean isConnected = false;
		if(onlyWifi){
			isConnected = NetworkManager.isWifiConnection(this);
		} else {
			isConnected = NetworkManager.isConnected();
		}
    	if(isConnected){
    		// Both tasks take the point as [lat, lon] strings.
    		GetNearRoutesJSONTask nrJSONT = new GetNearRoutesJSONTask(new String[]{String.valueOf(lt.latitude), String.valueOf(lt.longitude)});
    		tasks.add(nrJSONT);
    		nrJSONT.execute();
    	} else {
    		// Only the database path shows a progress dialog; it is dismissed in that task's
    		// onPostExecute or by cancelAllBackgroundTasks.
    		loadingDialog = ProgressDialog.show(ManuallySNRActivity.this, "Calculando", "Calculando rutas cercanas...");
    		GetNearRoutesFromSQLLite nrSQLT = new GetNearRoutesFromSQLLite(new String[]{String.valueOf(lt.latitude), String.valueOf(lt.longitude)});
    		tasks.add(nrSQLT);
    		nrSQLT.execute();
    	}
    	
    }
    
    private void hideAllMarkers(PolylineAndMarkers pmList){
    	try{
			for(Marker m: pmList.getMarkers()){
				// The search marker is never hidden, even if it were in a route's marker list.
				if(!m.equals(mSNRMarker)){
					m.setVisible(false);
				}				
			}
	    } catch (Exception e){	    			
	    	ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
	    }		
    }
    
    private void showAllMarkers(PolylineAndMarkers pmList){
    	try{
			for(Marker m: pmList.getMarkers()){
				m.setVisible(true);
			}
	    } catch (Exception e){	    			
	    	ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
	    }		
    }
    
    private Marker drawStartPoint(LatLng lt, GoogleMap map){
    	try{
			// Example: a first point at (10.0, 20.0) gets its start circle at (9.99999, 19.99999),
			// and a last point there gets its end circle at (10.00001, 20.00001).
			LatLng latLng =  new LatLng(lt.latitude - START_END_POINTS_OFFSET,lt.longitude - START_END_POINTS_OFFSET);
			Marker startPoint = map.addMarker(new MarkerOptions()
									  .position(latLng)
									  .icon(BitmapDescriptorFactory.fromBitmap(startPointBitmap))
									  );

			return startPoint;
	    } catch (Exception e){	    			
	    	ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
	    }
    	// A failed marker yields null, which is still added to the route's marker list.
    	return null;
    }
    
    private Marker drawEndPoint(LatLng lt, GoogleMap map){
    	try{
			LatLng latLng =  new LatLng(lt.latitude + START_END_POINTS_OFFSET,lt.longitude + START_END_POINTS_OFFSET); 
			Marker endPoint = map.addMarker(new MarkerOptions()
									  .position(latLng)
									  .icon(BitmapDescriptorFactory.fromBitmap(endPointBitmap))
									  );					
			return endPoint;
	    } catch (Exception e){	    			
	    	ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
	    }  
    	return null;
    }
    
    private List<Marker> addStartAndEndPoints(Polyline l, GoogleMap map){
    	try{

			List<LatLng> points = l.getPoints();
			List<Marker> startAndEnd = new ArrayList<Marker>();
			// The start comes from the first point and the end from the last; a one-point path
			// gets both circles around the same point.
			Marker start = drawStartPoint(points.get(0), map);
			Marker end = drawEndPoint(points.get(points.size()-1), map);
			startAndEnd.add(start);
			startAndEnd.add(end);
			return startAndEnd;
	    } catch (Exception e){	    			
	    	// A path with no points has no ends to mark
	    	ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
	    	return new ArrayList<Marker>();
	    } 
    }
    
    private List<Marker> addArrows(Polyline l, GoogleMap map){
    	try{

			List<LatLng> points = l.getPoints();
			List<Marker> markers = new ArrayList<Marker>();
			// one arrow every DEFAULT_INIT_NUM_PAM points
			for(int i = 1; i<=points.size()-DEFAULT_INIT_NUM_PAM; i += DEFAULT_INIT_NUM_PAM){				
				markers.add(drawArrow(points.get(i),points.get(i+2), map));										
			}
			
			return markers;
	    } catch (Exception e){	    			
	    	ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
	    }  
		return null;
    }

    private Marker drawArrow(LatLng endPoint, LatLng arrowPoint, GoogleMap map) {
    	try{			
			// The angle from MathUtils, in degrees, rotates a new copy of the arrow bitmap, and
			// the marker is placed at the first point.
			double angle = MathUtils.getAngle(endPoint, arrowPoint);
			double ratio = Math.tan(Math.toRadians(angle));
			Matrix m = new Matrix();
			m.postRotate((float) angle);
			Bitmap rotatedArrowBitmap = Bitmap.createBitmap(arrowBitmap , 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(), m, true);        		
			LatLng latLng =  new LatLng(endPoint.latitude,endPoint.longitude); 
			Marker arrow = map.addMarker(new MarkerOptions()
			                  .position(latLng)
			                  .icon(BitmapDescriptorFactory.fromBitmap(rotatedArrowBitmap))
			                  );
			m.reset();
			return arrow;	

	    } catch (Exception e){	    			
	    	ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
	    }
		return null;
    }

    private void removeAllPolilynes(){
    	try{
			// Clears the padding, the checkbox list and every route line and marker, keeping only
			// the search marker.
			mMap.setPadding(0, 0, 0, 0);
			rList.removeAllViews();
			if(polylines != null) {
				for(PolylineAndMarkers pmList : polylines){
					pmList.getPolyline().remove();
					for(Marker m: pmList.getMarkers()){
						if(!m.equals(mSNRMarker)){
							m.remove();
						}				
					}
				}
				// The list object is kept and emptied, so the same instance is reused by the next
				// draw.
				polylines.clear();
			}
	    } catch (Exception e){	    			
	    	ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
	    }
    }

	/**
	 * Fetches nearby routes as JSON for one point in the background, retrying once against a
	 * second server on timeout, and passes the body to drawResultsFromJson.
	 */
	private final class GetNearRoutesJSONTask extends AsyncTask<Void, Void, String> {	
		private Exception doInBackgroundException = null;
		private String[] loc = null;
		/**
		 * Counts timeouts across the recursive read calls of this task instance.
		 */
		private int retries = 0;
		
		GetNearRoutesJSONTask(String[] loc){
			this.loc = loc;
		}
		
		/**
		 * On the first timeout, retries goes to 1, the error is logged and read runs again with
		 * the second base address; a second timeout makes it 2 and rethrows to doInBackground.
		 */
		private String read(String baseURL) throws MalformedURLException, IOException, SocketTimeoutException {
			String ratio;
			if(nratio < 10){
				ratio = getRatioPref();
				if(ratio == null){
					ratio = String.valueOf(DEFAULT_NEAR_ROUTES_RATIO);
				}
			} else {
				ratio = String.valueOf(nratio);
			}
			// A task cancelled with interruption skips the network request.
			if(Thread.currentThread().isInterrupted()){
				 return null;
			 }

			try {
				// Sends lat, lon and the resolved radius as query parameters, for example
				// ratio=250 with no stored override.
				String urlString = baseURL + "/getNearRoutesJSON.php?lat=" + loc[0] + "&lon=" + loc[1] + "&ratio=" + ratio + "&h=app";		
				return doGetRequest(urlString);
			} catch (SocketTimeoutException e){
				Log.d("SolbeRo", "uuu SocketTimeoutException");
				retries++;
				if (retries >= 2){
					throw e;
				} else {
					// retry once against the fallback server
					ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
					return read("https://www.fallback-maps.example/mapas");
				}
			}
		}
		
		
		@Override
		protected String doInBackground(Void... params) {
			 if(Thread.currentThread().isInterrupted()){
				 return null;
			 }
			try {
				// Needs both latitude and longitude; anything shorter returns null without a
				// request.
				if(this.loc != null && this.loc.length >= 2){
					return read("https://routes-api.example/mapas");
				} else {
					return null;
				}
				
			} catch (MalformedURLException e) {
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				doInBackgroundException = e;
			} catch (SocketTimeoutException e) {
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				doInBackgroundException = e;
			} catch (IOException e) {
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				doInBackgroundException = e;
			} catch (Exception e) {
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
				doInBackgroundException = e;
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// On failure only an error line is printed; the user gets no message.
			if(doInBackgroundException == null){				
		    	drawResultsFromJson(result);
			} else {
				System.err.println("There was an exception in doInBackground(): " + doInBackgroundException.getLocalizedMessage());
			}
			
			// Reset so the field does not carry over.
			doInBackgroundException = null;
		}
	}

	/**
	 * Finds nearby routes offline by loading every active route from the local database once and
	 * filtering them by distance from the point in GeoOperationsImpl.
	 */
	final class GetNearRoutesFromSQLLite extends AsyncTask<Void, Void, Map<Integer, IComplexRoute>> {		
		private Exception doInBackgroundException = null;
		private String[] loc = null;
		
		public GetNearRoutesFromSQLLite(String[] loc){
			this.loc = loc;
		}
		
		@Override
		protected Map<Integer, IComplexRoute> doInBackground(Void... params) {
			
				// Interruption is checked between each costly step so cancel(true) stops a long
				// first load early.
				if(Thread.currentThread().isInterrupted()){
					return null;
				}
				try {
					if(this.loc != null && this.loc.length >= 2){
						
						// Load and cache all active routes on first use
						if(allRoutes == null){
							if(rslh == null){
								rslh = RoutesSQLiteHelper.getInstance(ManuallySNRActivity.this);
							}
							if(Thread.currentThread().isInterrupted()){
								return null;
							}
							List<IERoute> allRoutesTemp = rslh.getAllActiveRoutes(1);							
							if(Thread.currentThread().isInterrupted()){
								return null;
							}
							List<IComplexRoute> allRoutesAdapterList = new ArrayList<IComplexRoute>(280);
							for(IERoute r : allRoutesTemp){
								allRoutesAdapterList.add(new ERouteAdapter(r));
							}
							// Assigned only after the full list is built, so an interruption
							// before this point leaves the cache empty and the next search loads
							// again.
							allRoutes = allRoutesAdapterList;
							if(Thread.currentThread().isInterrupted()){
								return null;
							}
						}
						String ratio;
						if(nratio < 10){
							ratio = getRatioPref();
							if(ratio == null){
								ratio = String.valueOf(DEFAULT_NEAR_ROUTES_RATIO);
							}
						} else {
							ratio = String.valueOf(nratio);
						}
						// The radius string is divided by 1000, so "250" becomes 0.25 before it is
						// passed to getNearRoutes.
						double ratioD = Double.parseDouble(ratio)/1000;
						return GeoOperationsImpl.getNearRoutes(new GeoPoint(Double.parseDouble(loc[0]), Double.parseDouble(loc[1])), 
								allRoutes, 
								ratioD);
					} else {
						return null;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo", e);
					doInBackgroundException = e;
				}

				return null;
		}
		
		@Override
		protected void onPostExecute(Map<Integer, IComplexRoute> results) {
			// The dialog is dismissed first, whether the query succeeded or failed.
			if(loadingDialog != null){
				loadingDialog.dismiss();
			}
			if(doInBackgroundException == null){				
		    	// Clears anything drawn since the search began before drawing the database
		    	// results.
		    	removeAllPolilynes();				
				drawResultsFromDB(results);
			} else {
				System.err.println("There was an exception in GetNearRoutesFromSQLLite doInBackground(): " + doInBackgroundException.getMessage());
				// Unlike the network task, a database failure is shown to the user with the
				// exception message.
				Toast.makeText(getApplicationContext(), "There was an exception in doInBackground() querying local db: " + doInBackgroundException.getMessage(), Toast.LENGTH_SHORT).show();
			}
			
			doInBackgroundException = null;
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
		// Menu handling is delegated to AppMenus, whose return value is passed straight back.
		return AppMenus.showMenu(item, this);
	}
	
}
