/*
 * Searches transit routes for a typed query and either lists them or hands a geocoded point to
 * another screen. onCreate reads the query from the intent. Offline, it searches the local SQLite
 * helper. Online, it decides whether the text looks like an address; if so, it geocodes it in the
 * background and, when the point falls inside a fixed bounding box, starts ManuallySNRActivity
 * with a radius and coordinates, otherwise it falls back to the remote JSON search. Both search
 * tasks end in one of the two drawResults overloads, which fill the list and open
 * ShowRouteActivity on a tap, and onDestroy cancels whatever lookup or search the fields still
 * hold.
 */
package com.solbero.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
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
import com.solbero.app.util.Md5Utils;
import com.solbero.app.util.NetworkManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements AppConstants {

	/**
	 * Trimmed search text from the intent, rewritten by onCreate before a search; the geocoding
	 * callback reads this field, not its captured copy, when it falls back to the remote text
	 * search.
	 */
	private String query;
	
	//Just to compute ratio when possible
	private static double MAXLAT = 20.859602685003114;
	/**
	 * Together with MAXLAT and the two minima, these bound the box a geocoded point must fall
	 * inside to be handed off as coordinates; a point outside it gets the text search instead.
	 */
	private static double MAXLON = -103.12866351562351;
	private static  double MINLAT = 20.41493613418067;
	private static  double MINLON = -103.57086322264757; 
	
	
	/**
	 * Read later by getRatioPref for the default search radius.
	 */
	private SharedPreferences prefs;
	private RoutesSQLiteHelper rslh = null;
	private String searchType;
	private AdView adView;
	private AlertDialog internetAlert = null;
	/**
	 * Built in onCreate and shown for an empty local result or a JSON parse failure; the JSON path
	 * builds a fresh one when the reply has no routes.
	 */
	private AlertDialog noResultsDialog = null;
	/**
	 * Set by the remote search task itself in onPreExecute, so it stays null until a search has
	 * started.
	 */
	private GetSearchedRoutesJSONTask searchTask = null;
	/**
	 * Held so onDestroy can cancel a geocoding lookup still in progress.
	 */
	private AsyncTask<Void, Void, GeoPoint> addressLookup = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); 
       
	    // Any exception during setup, including a NullPointerException from a missing query or
	    // type extra, is logged by the catch at the end instead of crashing the screen.
	    try {
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        	
        	// set dialog message
        	alertDialogBuilder
        		.setMessage("Es necesario tener conexion a internet para poder acceder a esta función.")
        		.setCancelable(false)
        		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
        			// Both dialogs built here close the screen on OK and cannot be dismissed with
        			// back or an outside touch.
        			public void onClick(DialogInterface dialog,int id) {
        				finish();
    				}
        		});
        	
        	
        	// create alert dialog
        	this.internetAlert = alertDialogBuilder.create();
        	
        	final AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(this);
        	
        	// set dialog message
        	alertDialogBuilder2
        		.setMessage("No se ha encontrado ningun resultado.")
        		.setCancelable(false)
        		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog,int id) {
        				
        				finish();
    				}
        		});
        	
        	
        	// create alert dialog
        	this.noResultsDialog = alertDialogBuilder2.create();
        	setContentView(R.layout.activity_search);
        	
        	adView = (AdView)this.findViewById(R.id.adViewsa);

            final Intent intent = this.getIntent();
            
            this.query = intent.getStringExtra("query").trim();
            // A blank query ends the screen at once; nothing is searched.
            if(query.trim().equalsIgnoreCase("")){
            	finish();
            	return;
            }
            
            // Offline, the search uses the local route database, and the type extra is never read.
            if(!NetworkManager.onlineCheck(this)){
            	this.rslh = RoutesSQLiteHelper.getInstance(this);
            	new GetSearchedRoutesFromSQLLiteTask(this.query).execute();
            }else{
            	this.searchType = intent.getStringExtra("type").trim();
            	boolean forcePreciseSearch = false;
            	
            	// Only the "anything" type is classified here; other types keep forcePreciseSearch
            	// false and go straight to the remote search. Street prefixes are matched
            	// case-sensitively, so "Av Patria" misses this branch but still becomes precise
            	// through the letter rule below.
            	if(searchType.equalsIgnoreCase("anything")){
	            	if(StringUtils.startsWith(query, "avenida")
	            			|| StringUtils.startsWith(query, "calle")
	            			|| StringUtils.startsWith(query, "boulevard")
	            			|| StringUtils.startsWith(query, "carr")
	            			|| StringUtils.startsWith(query, "prol")
	            			|| StringUtils.startsWith(query, "blvd")
	            			|| StringUtils.startsWith(query, "av")
	            	){
	            		forcePreciseSearch = true;
	            	}else if(StringUtils.startsWithIgnoreCase(query,"ruta")
	            	|| StringUtils.startsWithIgnoreCase(query,"sitren")
	            	|| StringUtils.startsWithIgnoreCase(query,"pretren")
	            	|| StringUtils.startsWithIgnoreCase(query,"macrobus")
	            	|| StringUtils.startsWithIgnoreCase(query,"peribus")
	            	|| StringUtils.startsWithIgnoreCase(query,"tur ")){
	            		// Route and line names go to the text search; "ruta" is removed after
	            		// lowercasing, so "Ruta 380" becomes " 380" with its leading space kept.
	            		forcePreciseSearch = false;
	            		query = StringUtils.remove(query.toLowerCase(),"ruta");
	            	}else if(SearchActivity.startsWithLetter(query)){
	    	        	if(query.length() > 2)
	    	        		forcePreciseSearch = true;
	    	        	else
	    	        		forcePreciseSearch = false;
	    	        }else{
	    	        	// A query starting with a digit, e.g. "380 tonala", is geocoded only when
	    	        	// its second word starts with a letter and has more than two characters; a
	    	        	// single number stays a text search.
	    	        	String queryWords []= StringUtils.split(query);
	    	        	String word;
	    	        	if(queryWords.length > 1){
	    	        		word = queryWords[1];
	    	        		if(SearchActivity.startsWithLetter(word)){
	    	        			if(word.length() >2)
	    	        				forcePreciseSearch = true;
	    	        			else
	    	        				forcePreciseSearch = false;
	    	        		}
	    	        	
	    	        	}
	    	        	
	    	        }
            	}

            	if(forcePreciseSearch){
            		// Postal-code prefixes are removed after lowercasing so their lowercase forms
            		// match, then a fixed city, state and country suffix is added to steer the
            		// geocoder.
            		query = query.toLowerCase();
            		query = StringUtils.remove(query,"c.p. "); // postal code prefixes
            		query = StringUtils.remove(query,"c.p ");
            		query = StringUtils.remove(query,"cp ");
            		query = query.trim();
            		query = query + " , Guadalajara, JAL, Mexico";
            		
            		// If any comma-separated part names a neighbouring municipality, the city is
            		// removed from the suffix: "av patria, zapopan" ends as "av patria, zapopan ,
            		// JAL, Mexico". The match works because the suffix is appended after
            		// lowercasing and keeps its capital G.
            		String splittedQuery[] = StringUtils.split(query, ",");
            		for(String part : splittedQuery){
            			part = part.trim();
            			if(StringUtils.equals(part, "tlaquepaque")
            					|| StringUtils.equals(part, "tonala")
            					|| StringUtils.equalsIgnoreCase(part, "tonalá")
            					|| StringUtils.equals(part, "zapopan")
            					|| StringUtils.equals(part, "el salto")
            					|| StringUtils.equals(part, "tlajomulco")){
            				query =  StringUtils.remove(query,"Guadalajara,");
            				break;
            			}
            		}
            		
            		// The geocoder asks the network, so it runs in the background, and the rest follows
            		// once it has answered.
            		final String address = query;
            		addressLookup = new AsyncTask<Void, Void, GeoPoint>() {
            			@Override
            			protected GeoPoint doInBackground(Void... params) {
            				return getLocationFromAddress(address);
            			}
            		
            			@Override
            			protected void onPostExecute(final GeoPoint pointFromAddress) {
            				// A null point means no geocoder, no match or a failed lookup, and
            				// each of these falls back to the remote text search with the suffixed
            				// query.
            				if(pointFromAddress!=null){
            			
            					// The box check is inclusive at its edges; a latitude of 21.0,
            					// above MAXLAT, sends the query to the text search.
            					if((pointFromAddress.getLat() > MAXLAT) || (pointFromAddress.getLat() < MINLAT)
            							|| (pointFromAddress.getLon() > MAXLON) || (pointFromAddress.getLon() < MINLON)){
            				
            						new GetSearchedRoutesJSONTask(query).execute();
            					}else{
            						// The radius starts as the stored preference, or 250 if
            						// reading it threw, and landmark prefixes replace it with a
            						// fixed wider value.
            						String ratio = getRatioPref();
            						if(ratio == null){
            							ratio = String.valueOf(250);
            						}
            				
            						query = query.trim();
            				
            						// wider search radius for well-known places
            						if(StringUtils.startsWithIgnoreCase(query, "cucei")
            								|| StringUtils.startsWithIgnoreCase(query, "cucea")
            								|| StringUtils.startsWithIgnoreCase(query, "minerva")){
            							ratio = "400";
            						}else if(StringUtils.startsWithIgnoreCase(query, "andares")
            								|| StringUtils.startsWithIgnoreCase(query, "plaza")
            								|| StringUtils.startsWithIgnoreCase(query, "gran plaza")
            								|| StringUtils.startsWithIgnoreCase(query, "forum")
            								|| StringUtils.startsWithIgnoreCase(query, "galerías")
            								){
            							ratio = "500";
            						}else if(StringUtils.startsWithIgnoreCase(query, "estadio omnilife")){
            							ratio = "800";
            						}else if(StringUtils.startsWithIgnoreCase(query, "aeropuerto")){
            							ratio = "1200";
            						}
            				
            						final Intent intent2 = new Intent(getApplicationContext(), ManuallySNRActivity.class);
            						final Bundle bundle = new Bundle();
            						// The next screen gets one fragment-style string, e.g.
            						// "#ratio=400&lat=20.67&lon=-103.35" for a "cucei" query.
            						bundle.putString("params", "#ratio=" + ratio + "&lat=" + pointFromAddress.getLat() + "&lon=" + pointFromAddress.getLon());
            						intent2.putExtras(bundle);
        							startActivity(intent2);
        					
        							// Once the point hand-off starts, this activity finishes.
        							finish();
        							return;
            					}
            				}else{
            					new GetSearchedRoutesJSONTask(query).execute();
            				}
            			}
            		};
            		// onCreate goes on at once; the hand-off or the text search happens later on
            		// the UI thread when the lookup completes.
            		addressLookup.execute();
            		
            	}else{
            		new GetSearchedRoutesJSONTask(query).execute();
            	}
            }
            
            // The ad view and fonts are set only after a search task or the address lookup has
            // started, and only on paths that did not return early.
            this.adView = AdCreator.createAdView(adView);
            final ViewGroup mContainerView = (ViewGroup) getWindow().getDecorView();
            FontUtils.setRobotoFont(this, mContainerView);
            
        }catch(Exception x){
        	ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo",x);
        }
    }
    /**
     * Searches the local route database off the UI thread and wraps each stored route in an
     * ERouteAdapter, so drawResults receives the same IComplexRoute type. Returning null at any
     * interruption check makes drawResults do nothing, leaving the screen untouched.
     */
    private final class GetSearchedRoutesFromSQLLiteTask extends AsyncTask<Void,Void,List<IComplexRoute>>{

    	private String query = null;
		
		GetSearchedRoutesFromSQLLiteTask(final String query){
			
			this.query = query;
		}
		
		@Override
		protected List<IComplexRoute> doInBackground(Void... params) {
			if(Thread.currentThread().isInterrupted()){
				return null;
			}
			if(this.query == null){
				return null;
			}
			
			final List<IERoute> originalRoutes = rslh.searchRoutes(this.query);
			
			if(Thread.currentThread().isInterrupted()){
				return null;
			}
			// 280 is only the starting capacity; the list grows past it when more routes match.
			final List<IComplexRoute> routes = new ArrayList<IComplexRoute>(280);
			for(final IERoute route : originalRoutes){
				routes.add(new ERouteAdapter(route));
			}
			
			if(Thread.currentThread().isInterrupted()){
				return null;
			}
			return routes;
		}
		
		@Override
		protected void onPostExecute(List<IComplexRoute> routesFromDb){
			drawResults(routesFromDb);
		}

    	
    }
    
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	
	/**
	 * Returns the radius preference as a string, "250" when none is stored, and null only when
	 * reading it throws, e.g. when the stored value is not a string.
	 */
	private String getRatioPref(){
		try{
			return this.prefs.getString("listPref", String.valueOf(250));
		}catch(Exception x){
			ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo",x);
			return null;
		}
	}
	
	
	/**
	 * True when the lowercased first character is an ASCII letter or one of the listed accented
	 * Spanish letters; digits and punctuation give false. The word must not be empty, since
	 * charAt(0) would throw; callers pass a non-blank query or a token from StringUtils.split,
	 * which yields no empty tokens.
	 */
	private static boolean startsWithLetter(String word){
		char c = word.toLowerCase().charAt(0);
		if((c >= 'a' && c <= 'z')
				|| "áéíóúñü".contains(String.valueOf(c))){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Geocodes free text to the first matching point. The call may use the network, so it runs
	 * only from the background lookup. Returns null when the device has no geocoder, when nothing
	 * matches or when the lookup throws; the SDK check guards isPresent, which does not exist
	 * below API 9.
	 */
	@SuppressLint("NewApi")
	public GeoPoint getLocationFromAddress( String strAddress){
       
        final Geocoder coder = new Geocoder(this);
        
        try {
            if(Build.VERSION.SDK_INT >= 9 &&
            		!Geocoder.isPresent()){
            	return null;
            }
            final List<Address> addresses = coder.getFromLocationName(strAddress,1);  
            if (addresses == null || addresses.isEmpty()) {  
                return null;  
            }  
            final Address location = addresses.get(0);  
            final double latitude = location.getLatitude();  
            final double longitude = location.getLongitude();  
  
            return new GeoPoint(latitude, longitude);  
        } catch (final IOException x) {
            ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo",x);
        }catch(final Exception e){
        	ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo",e);
        }
        
        return null;
    }  
	
	/**
	 * Fills the list from local routes. A null list, from an interrupted task, is ignored, and an
	 * empty one shows the no-results dialog, which closes the screen. Inactive routes are skipped,
	 * and a route whose getters throw is logged and left out without stopping the loop.
	 */
	protected void drawResults(final List<IComplexRoute> routes){
		if(routes == null){
			return;
		}
		try{
			if(routes.size() == 0){
				this.noResultsDialog.show();
				return;
			}
			
			final List<SearchRouteResult> results = new ArrayList<SearchRouteResult>();
			for(int i = 0;i<routes.size();i++){
				try{
					final IComplexRoute route = routes.get(i);
					if(route.isActive()){
						final SearchRouteResult result = new SearchRouteResult();
						result.setTitle(route.getName());
						result.setId(String.valueOf(route.getId()));
						result.setUrl(route.getUrl());
						result.setPost_id(String.valueOf(route.getWpPageId()));
						// Local routes carry no schedule, so each is labelled as a daytime route.
						result.setSchedule_type("Ruta Diurna");
						results.add(result);
					}
				}catch(NullPointerException x){
		        	ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo",x);
		        }catch(Exception e){
		        	ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo",e);
		        }
			}
	    	// The tap handler indexes the same results list given to the adapter, so a list
	    	// position maps straight to its route and post ids.
	    	final ListView myList = (ListView) findViewById(R.id.mylist);
	    	myList.setAdapter(new RoutesAdapter(this,android.R.id.text1,results));

	    	
	    	myList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	    		public void onItemClick(AdapterView<?> parent, View view,int position,long id) {
	    			Log.d("SolbeRo","------ dBlistView onItemClick()");
	    			final Intent intent = new Intent(getApplicationContext(), ShowRouteActivity.class);
					
					final Bundle bundle = new Bundle();
					bundle.putString("routeID", results.get(position).getId());
					bundle.putString("postID",results.get(position).getPost_id());
					
					intent.putExtras(bundle);
					startActivity(intent);
	    		}
	    	}); 
		}catch(Exception x){
        	ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo",x);
        }

	}
	
	/**
	 * Fills the list from the remote JSON reply, which needs a routes array of objects with title,
	 * id, url, post_id and schedule_type. A null reply leaves the screen unchanged. A missing,
	 * null or empty routes array gets a newly built no-results dialog, while unparseable JSON is
	 * logged and shows the dialog built in onCreate.
	 */
	protected void drawResults(final String jsonString){
		if(jsonString == null){
			return;
		}
		try {
			final JSONObject jsonObj = new JSONObject(jsonString);

			if(jsonObj.isNull("routes") || jsonObj.length() == 0 ||
					jsonObj.getJSONArray("routes").length() == 0){
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		    	
		    	// set dialog message
		    	alertDialogBuilder
		    		.setMessage("No se ha encontrado ningun resultado.")
		    		.setCancelable(false)
		    		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog,int id) {
		    				
		    				finish();
						}
		    		});
		    	
		    	
		    	// create alert dialog
		    	this.noResultsDialog = alertDialogBuilder.create();
		    	
		    	// show it
		    	this.noResultsDialog.show();
		    	return;
			}

			final JSONArray tempRoutes= jsonObj.getJSONArray("routes");

			final List<SearchRouteResult> results = new ArrayList<SearchRouteResult>();
			
			for (int i = 0; i < tempRoutes.length(); i++) {
				try{
					if(tempRoutes.get(i) == null){
	    	        	continue;
	    	        }
					final SearchRouteResult result = new SearchRouteResult();
	                final JSONObject c = tempRoutes.getJSONObject(i);
	                result.setTitle(c.getString("title"));
	                result.setId(c.getString("id"));
	                result.setUrl(c.getString("url"));
	                result.setPost_id(c.getString("post_id"));
	                
	                String schedule = "";
	                // "daily" and "nightly", in any case, map to the day and night labels; any
	                // other value leaves the label empty.
	                if(c.getString("schedule_type").equalsIgnoreCase("daily")){
	                	schedule = "Ruta Diurna";
					}else if(c.getString("schedule_type").equalsIgnoreCase("nightly")){
	                	schedule = "Ruta Nocturna";
	                }
	                
	                result.setSchedule_type(schedule);
	                results.add(result);
				}catch(NullPointerException x){
					ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo",x);
	            }catch(JSONException x){
	            	ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo",x);
	            }catch(Exception e){
	            	ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo",e);
	            }
            }

        	final ListView myList = (ListView) findViewById(R.id.mylist);
        	myList.setAdapter(new RoutesAdapter(this,android.R.id.text1,results));

        	
        	myList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        		public void onItemClick(AdapterView<?> parent, View view,int position,long id) {
        			Log.d("SolbeRo","------ listView onItemClick()");
        			final Intent intent = new Intent(getApplicationContext(), ShowRouteActivity.class);
					
					final Bundle bundle = new Bundle();
					bundle.putString("routeID", results.get(position).getId());
					bundle.putString("postID", results.get(position).getPost_id());
					
					intent.putExtras(bundle);
					startActivity(intent);

        		}
        	});
        
        } catch (final JSONException x) {
            ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo",x);
            this.noResultsDialog.show();
        }catch(final Exception e){
        	ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo",e);
        }

	}
	
	
	/**
	 * These lifecycle hooks only log before handing off to the base class.
	 */
	@Override
	public void onPause(){
		Log.d("SolbeRo","onPause()");
        super.onPause();
    }
	
	@Override
    protected void onResume() {
        Log.d("SolbeRo","onResume()");
        super.onResume();
         
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);
        return true;
    }
    
    /**
     * Detaches background drawables from a view tree so they drop their callback to the view when
     * the screen is destroyed. Children are visited only when the parent has a background, and
     * AdapterView is excluded because it does not support removeAllViews.
     */
    private void unbindDrawables(final View view) {
		if(view != null){
			if(view.getBackground() != null){
				
				view.getBackground().setCallback(null);
				if( view instanceof ViewGroup && !(view instanceof  AdapterView) ) {
					for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++){
						unbindDrawables(((ViewGroup) view).getChildAt(i));
					}	
					((ViewGroup) view).removeAllViews();
				}
			}
		}else{
			Log.w("SolbeRo","unbindDrawables view is null");
		}
	}
    
    @Override
	protected void onDestroy() {
		Log.d("SolbeRo","onDestroy()");
		// Null when the layout was never set, e.g. when setup failed before setContentView.
		View mView = this.findViewById(R.id.linearLayoutSearch);
		if(mView != null){
			unbindDrawables(mView);
		}
		// An address lookup or search still running is cancelled, so it shows nothing on this
		// closed screen, and the search's progress dialog is closed with it.
		if(addressLookup != null){
			addressLookup.cancel(true);
		}
		// Null until a remote search has reached onPreExecute, which is why it is checked first.
		if(searchTask != null){
			searchTask.cancel(true);
			searchTask.dialog.dismiss();
		}
		
		super.onDestroy();
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("SolbeRo",String.valueOf(item.getItemId()));
        // Menu actions are handled by AppMenus with this activity as the context.
        return AppMenus.showMenu(item, this);
    }
	
	/**
	 * Runs the remote search: shows a progress dialog, sends the query with a hash and a timestamp
	 * over GET, and passes the reply text to drawResults. Any exception during the request is kept
	 * in doInBackgroundException, and its presence, not a null reply, chooses between the error
	 * dialog and drawResults.
	 */
	private final class GetSearchedRoutesJSONTask extends AsyncTask<Void,Void,String>{
    	private String query = null;
    	private Exception doInBackgroundException = null;
    	 private ProgressDialog dialog = null;
    	GetSearchedRoutesJSONTask(final String query){
    		dialog = new ProgressDialog(SearchActivity.this);
			this.query = query;
		}
	     @Override
	 	protected void onPreExecute() {
	 	       // Registering here lets onDestroy cancel the search started most recently.
	 	       searchTask = this;
	 	       dialog.setMessage("Buscando...");
	 	       dialog.show();
	 	}
		@Override
		protected String doInBackground(Void... params) {
			if(this.query == null){
				return null;
			}
			
			// The hash is the MD5 of the raw query joined to a fixed suffix, taken before
			// URL-encoding, and the millisecond timestamp makes each request URL distinct.
			final String pass = this.query + "camecuaro";
			final String hash = Md5Utils.md5(pass).trim();
			try {
				final String url = "https://transit-search.example/?s="+URLEncoder.encode(this.query,"utf-8")+"&aa="+hash+"&t="+System.currentTimeMillis();
				// doGetRequest comes from the base class and makes the blocking network call on
				// this worker thread.
				return SearchActivity.this.doGetRequest(url);
			} catch (MalformedURLException x) {
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo",x);
				this.doInBackgroundException = x;
				return null;
			}catch (SocketTimeoutException x) {
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo",x);
				this.doInBackgroundException = x;
				return null;
			}catch (UnsupportedEncodingException x) {
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo",x);
				this.doInBackgroundException = x;
				return null;
			} catch (IOException x) {
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo",x);
				this.doInBackgroundException = x;
				return null;
			}catch (Exception e){
				ExceptionLoggingUtils.sendExceptionTraceToLog("SolbeRo",e);
				this.doInBackgroundException = e;
				return null;
			}
		}
		 @Override
		 protected void onPostExecute(final String routesJSON){
			 if (dialog.isShowing()) {
		            dialog.dismiss();
		     }
			 
			// The error dialog closes the screen on OK, like the no-results dialog.
			if(this.doInBackgroundException == null){
				drawResults(routesJSON);
			}else{
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SearchActivity.this);
	        	
	        	// set dialog message
	        	alertDialogBuilder
	        		.setMessage("Hubo un error al buscar, por favor inténtalo más tarde.")
	        		.setCancelable(false)
	        		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog,int id) {
	        				
	        				finish();
	    				}
	        		});
	        	
	        	
	        	// create alert dialog
	        	final AlertDialog alertDialog = alertDialogBuilder.create();
	        	
	        	// show it
	        	alertDialog.show();
			}
		}
    }
    
}
