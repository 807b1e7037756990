package com.solbero.app.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solbero.app.model.ERoute;
import com.solbero.app.model.IERoute;

import java.util.ArrayList;
import java.util.List;

/**
 * It aids in using our SQLite database
 */
public class RoutesSQLiteHelper extends SQLiteOpenHelper {

   public static final boolean DEBUG = true;
   public static final String DEFAULT_DEBUG_TAG = "SolbeRo";

   // All Static variables
   // / Database Version
   private static final int DATABASE_VERSION = 1;
   // / Database Name
   private static final String DATABASE_NAME = "RDB";
   // / Routes table name
   public static final String TABLE_ROUTES = "routes";

   /**
    * Constructor
    *
    * @param context
    *           Context to use to open or create the database
    */
   private RoutesSQLiteHelper(Context context) {
      super(context, DATABASE_NAME,
            null, DATABASE_VERSION);
   }

   private static RoutesSQLiteHelper mInstance;

   /**
    * Returns one shared helper so every caller uses the same SQLiteOpenHelper and database
    * connection. Only the first call's context is used, and only its application context is kept.
    * Later calls return the existing instance and ignore their context.
    */
   public static RoutesSQLiteHelper getInstance(Context context) {

      // Use the application context, which will ensure that you
      // don't accidentally leak an Activity's context.
      if (mInstance == null) {
         mInstance = new RoutesSQLiteHelper(context.getApplicationContext());
      }
      return mInstance;
   }

   /**
    * Opens the database now instead of at the first query, so creation or upgrade (and the bundled
    * inserts) runs at this point. Returns this so calls can be chained.
    */
   public RoutesSQLiteHelper open() {
      getWritableDatabase();
      return this;
   }

   // / Routes Table Columns names
   public static final String KEY_ID = "id";
   public static final String KEY_NAME = "name";
   public static final String KEY_DESC = "desc";
   public static final String KEY_ENCB64 = "encodedB64";
   public static final String KEY_ENCL = "encodedLevels";
   public static final String KEY_ENCB64_2 = "encodedB64_2";
   public static final String KEY_ENCL2 = "encodedLevels2";
   public static final String KEY_SNAME = "shortname";
   public static final String KEY_ACT = "active";
   public static final String KEY_URL = "url";
   public static final String KEY_SCH = "schedule";
   public static final String KEY_WP = "wpPageId";
   public static final String KEY_CITY = "cityId";

   /**
    * The read methods fetch values by position. This order (0 = id … 12 = cityId) must match both
    * this array and the CREATE TABLE order below. Reordering either one shifts every
    * getString/getInt index.
    */
   public static final String[] COLUMNS = {KEY_ID, KEY_NAME,
         KEY_DESC, KEY_ENCB64, KEY_ENCL, KEY_ENCB64_2, KEY_ENCL2, KEY_SNAME,
         KEY_ACT, KEY_URL, KEY_SCH, KEY_WP, KEY_CITY};

   @Override
   public void onCreate(SQLiteDatabase db) {
      System.out.println("RoutesSQLiteHelper onCreate() !!!!!!!!!!!!!!!");

      // The column order here is also what SELECT * returns in getAllRoutes and searchRoutes, so
      // it must stay aligned with COLUMNS.
      String CREATE_ROUTES_TABLE = "CREATE TABLE " + TABLE_ROUTES + " ( "
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_NAME
            + " TEXT, " + KEY_DESC + " TEXT, " + KEY_ENCB64 + " TEXT, "
            + KEY_ENCL + " TEXT, " + KEY_ENCB64_2 + " TEXT, " + KEY_ENCL2
            + " TEXT, " + KEY_SNAME + " TEXT, " + KEY_ACT + " NUMERIC, "
            + KEY_URL + " TEXT, " + KEY_SCH + " TEXT, " + KEY_WP + " INTEGER, "
            + KEY_CITY + " INTEGER)";

      // Create routes table
      db.execSQL(CREATE_ROUTES_TABLE);

      // Every new database, including one rebuilt by onUpgrade, starts with the full bundled route
      // set.
      insertAllRoutes(db);
      System.out.println("RoutesSQLiteHelper onCreate() finished");
   }

   /**
    * Runs when DATABASE_VERSION is higher than the stored version. The table is dropped and
    * rebuilt from bundled data, so rows added through addRoute are lost.
    */
   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      System.out.println("RoutesSQLiteHelper onUpgrade() +++++++++++++++++");
      // Drop older table if existed
      db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROUTES);

      // Create tables again
      onCreate(db);
   }

   /**
    * Inserts every bundled route in a single transaction
    *
    * @param db
    *           database to fill
    */
   private void insertAllRoutes(SQLiteDatabase db) {
      long t = System.currentTimeMillis();
      List<IERoute> routes = DBInitializer.getAllRoutes();
      // One transaction gives a single commit for all rows instead of one per insert. If an
      // exception escapes the loop, nothing is committed.
      db.beginTransaction();
      try {
         for (IERoute R : routes) {
            ContentValues values = new ContentValues();
            // The id is supplied explicitly instead of letting AUTOINCREMENT pick it. On a
            // duplicate id, insert returns -1 and that row is skipped without an exception.
            values.put(KEY_ID, R.getId());
            values.put(KEY_NAME, R.getName());
            values.put(KEY_DESC, R.getDesc());
            values.put(KEY_ENCB64, R.getEncodedB64());
            values.put(KEY_ENCL, R.getEncodedLevels());
            values.put(KEY_ENCB64_2, R.getEncodedB64_2());
            values.put(KEY_ENCL2, R.getEncodedLevels2());
            values.put(KEY_SNAME, R.getShortname());
            // The boolean is stored as 1 or 0 in the NUMERIC column. Readers treat only 1 as
            // active.
            values.put(KEY_ACT, R.isActive());
            values.put(KEY_URL, R.getUrl());
            values.put(KEY_SCH, R.getSchedule());
            values.put(KEY_WP, R.getWpPageId());
            values.put(KEY_CITY, R.getCityId());

            // 3. insert
            db.insert(TABLE_ROUTES, // table
                  null, // nullColumnHack
                  values); // key/value -> keys = column names/ values = column
                           // values
         }
         // Reached only after every insert call has returned. Without it, endTransaction rolls
         // back.
         db.setTransactionSuccessful();
      } finally {
         // In finally so the transaction is always closed, whether it is committed or rolled back.
         db.endTransaction();
      }
      System.out.println("insertAllRoutes() time: "
            + (System.currentTimeMillis() - t));
   }

   /**
    * Adds a new route - just in case something happens - delete or modify
    * 
    * @param route
    *           IERoute to add to the database
    */
   public void addRoute(IERoute route) {
      Log.d(DEFAULT_DEBUG_TAG, route.toString());

      // 1. get reference to writable DB
      SQLiteDatabase db = this.getWritableDatabase();

      // 2. create ContentValues to add key "column"/value
      ContentValues values = new ContentValues();
      // Same explicit-id rule as insertAllRoutes: a duplicate id makes insert return -1 and adds
      // nothing.
      values.put(KEY_ID, route.getId());
      values.put(KEY_NAME, route.getName());
      values.put(KEY_DESC, route.getDesc());
      values.put(KEY_ENCB64, route.getEncodedB64());
      values.put(KEY_ENCL, route.getEncodedLevels());
      values.put(KEY_ENCB64_2, route.getEncodedB64_2());
      values.put(KEY_ENCL2, route.getEncodedLevels2());
      values.put(KEY_SNAME, route.getShortname());
      values.put(KEY_ACT, route.isActive());
      values.put(KEY_URL, route.getUrl());
      values.put(KEY_SCH, route.getSchedule());
      values.put(KEY_WP, route.getWpPageId());
      values.put(KEY_CITY, route.getCityId());

      // 3. insert
      db.insert(TABLE_ROUTES, // table
            null, // nullColumnHack
            values); // key/value -> keys = column names/ values = column values
   }

   /**
    * Get an IERoute by hitting the database with the url provided by the user
    * 
    * @param url
    *           the url that wants to be searched for
    * @return the route with the provided url, or null when no route has it
    */
   public IERoute getRouteByURL(String url) {
      // 1. get reference to readable DB
      SQLiteDatabase db = this.getReadableDatabase();

      // 2. build query
      Cursor cursor = db.query(TABLE_ROUTES, // a. table
            COLUMNS, // b. column names
            "url = ?", // c. selections
            new String[] { url }, // d. selections args
            null, // e. group by
            null, // f. having
            null, // g. order by
            null); // h. limit

      // 3. if we got results get the first one; no route has that url otherwise
      if (cursor == null || !cursor.moveToFirst()) {
         if (cursor != null)
            cursor.close();
         return null;
      }

      // 4. build object
      IERoute route = new ERoute();
      // Positions follow COLUMNS. id, wpPageId and cityId must be non-null integers in the row,
      // because Integer.parseInt throws NumberFormatException on null or non-numeric text.
      route.setId(Integer.parseInt(cursor.getString(0)));
      route.setName(cursor.getString(1));
      route.setDesc(cursor.getString(2));
      route.setEncodedB64(cursor.getString(3));
      route.setEncodedLevels(cursor.getString(4));
      route.setEncodedB64_2(cursor.getString(5));
      route.setEncodedLevels2(cursor.getString(6));
      route.setShortname(cursor.getString(7));
      // true only when the stored value is exactly 1.
      route.setActive(cursor.getInt(8) == 1 ? true : false);
      route.setUrl(cursor.getString(9));
      route.setSchedule(cursor.getString(10));
      route.setWpPageId(Integer.parseInt(cursor.getString(11)));
      route.setCityId(Integer.parseInt(cursor.getString(12)));
      cursor.close();

      Log.d(DEFAULT_DEBUG_TAG, route.toString());

      // 5. return route
      return route;
   }

   /**
    * Returns a route by the selected ID
    * 
    * @param id
    *           the id of the route to be found
    * @return the populated IERoute, or null when no route has that id
    */
   public IERoute getRoute(int id) {
      // 1. get reference to readable DB
      SQLiteDatabase db = this.getReadableDatabase();

      // 2. build query
      Cursor cursor = db.query(TABLE_ROUTES, // a. table
            COLUMNS, // b. column names
            " id = ?", // c. selections
            new String[] { String.valueOf(id) }, // d. selections args
            null, // e. group by
            null, // f. having
            null, // g. order by
            null); // h. limit

      // 3. if we got results get the first one; no route has that id otherwise
      if (cursor == null || !cursor.moveToFirst()) {
         if (cursor != null)
            cursor.close();
         return null;
      }

      // 4. build object
      IERoute route = new ERoute();
      // The id is bound as text. The INTEGER affinity of the column converts it for comparison, so
      // "5" matches row 5.
      route.setId(Integer.parseInt(cursor.getString(0)));
      route.setName(cursor.getString(1));
      route.setDesc(cursor.getString(2));
      route.setEncodedB64(cursor.getString(3));
      route.setEncodedLevels(cursor.getString(4));
      route.setEncodedB64_2(cursor.getString(5));
      route.setEncodedLevels2(cursor.getString(6));
      route.setShortname(cursor.getString(7));
      route.setActive(cursor.getInt(8) == 1 ? true : false);
      route.setUrl(cursor.getString(9));
      route.setSchedule(cursor.getString(10));
      route.setWpPageId(Integer.parseInt(cursor.getString(11)));
      route.setCityId(Integer.parseInt(cursor.getString(12)));
      cursor.close();

      Log.d(DEFAULT_DEBUG_TAG, route.toString());

      // 5. return route
      return route;
   }

   /**
    * Get all routes in the database
    * 
    * @return a List of IERoutes in the database
    */
   public List<IERoute> getAllRoutes() {
      // 512 only preallocates. The list grows beyond it if there are more rows.
      List<IERoute> routeList = new ArrayList<IERoute>(512);

      // 1. build the query
      String query = "SELECT  * FROM " + TABLE_ROUTES;

      // 2. get reference to readable DB
      SQLiteDatabase db = this.getReadableDatabase();
      // SELECT * yields columns in table-definition order, which the positional reads below depend
      // on.
      Cursor cursor = db.rawQuery(query, null);

      // 3. go over each row, build IERoute and add it to list
      IERoute route = null;
      // moveToFirst is false on an empty table, so the result is an empty list, never null.
      if (cursor.moveToFirst()) {
         do {
            route = new ERoute();
            route.setId(Integer.parseInt(cursor.getString(0)));
            route.setName(cursor.getString(1));
            route.setDesc(cursor.getString(2));
            route.setEncodedB64(cursor.getString(3));
            route.setEncodedLevels(cursor.getString(4));
            route.setEncodedB64_2(cursor.getString(5));
            route.setEncodedLevels2(cursor.getString(6));
            route.setShortname(cursor.getString(7));
            route.setActive(cursor.getInt(8) == 1 ? true : false);
            route.setUrl(cursor.getString(9));
            route.setSchedule(cursor.getString(10));
            route.setWpPageId(Integer.parseInt(cursor.getString(11)));
            route.setCityId(Integer.parseInt(cursor.getString(12)));

            // Add the route to the list
            routeList.add(route);
         } while (cursor.moveToNext());
      }
      cursor.close();

      Log.d(DEFAULT_DEBUG_TAG, routeList.toString());

      return routeList;
   }

   /**
    * Get all active routes with the selected text in the name in the database
    * 
    * @return a List of IERoutes in the database
    */
   public List<IERoute> searchRoutes(String start) {
      // Matches start anywhere in name by wrapping it in %, and only for active routes. An empty
      // start returns every active route. % or _ inside start act as LIKE wildcards. A null start
      // becomes the text "null" through string concatenation.
      List<IERoute> routeList = new ArrayList<IERoute>(512);

      // 1. get reference to readable DB

      SQLiteDatabase db = this.getReadableDatabase();

      // 2. go over each row, build IERoute and add it to list
      Cursor cursor = db
            .rawQuery(
                  "SELECT * FROM routes WHERE name LIKE ? AND active = 1 ",
                  new String[] { "%" + start + "%" });

      IERoute route = null;
      if (cursor.moveToFirst()) {
         do {
            route = new ERoute();
            route.setId(Integer.parseInt(cursor.getString(0)));
            route.setName(cursor.getString(1));
            route.setDesc(cursor.getString(2));
            route.setEncodedB64(cursor.getString(3));
            route.setEncodedLevels(cursor.getString(4));
            route.setEncodedB64_2(cursor.getString(5));
            route.setEncodedLevels2(cursor.getString(6));
            route.setShortname(cursor.getString(7));
            route.setActive(cursor.getInt(8) == 1 ? true : false);
            route.setUrl(cursor.getString(9));
            route.setSchedule(cursor.getString(10));
            route.setWpPageId(Integer.parseInt(cursor.getString(11)));
            route.setCityId(Integer.parseInt(cursor.getString(12)));

            // Add the route to the list
            routeList.add(route);
         } while (cursor.moveToNext());
      }
      cursor.close();

      Log.d(DEFAULT_DEBUG_TAG, routeList.toString());

      return routeList;
   }

   /**
    * Update an existing route in the database; not implemented
    * 
    * @param route
    *           route to be updated
    */
   public int updateRoute(IERoute route) {
      throw new UnsupportedOperationException("Unimplemented");
   }

   /**
    * Delete a route from the database; not implemented
    */
   public void deleteRoute(IERoute route) {
      throw new UnsupportedOperationException("Unimplemented");
   }

   /**
    * Return all active routes of the given city in the database
    * 
    * @return a list of filled in routes
    */
   public List<IERoute> getAllActiveRoutes(Integer city) {
      long startTime = System.currentTimeMillis();
      // 280 is an initial capacity only.
      List<IERoute> routeList = new ArrayList<IERoute>(280);

      // 1. build the query
      String query = "SELECT "+KEY_ID+", "+KEY_NAME+", "+KEY_DESC+", "
            +KEY_ENCB64+", "+KEY_ENCL+", "+ 
                  KEY_ENCB64_2+", "+KEY_ENCL2+", "+KEY_SNAME+", "
            +KEY_ACT+", "+KEY_URL+", "+KEY_SCH+", "+KEY_WP+", "+KEY_CITY
            +" FROM " + TABLE_ROUTES + " WHERE " + KEY_ACT + " = 1 AND "
            + KEY_CITY + " = " + city;

      // 2. get reference to readable DB
      SQLiteDatabase db = this.getReadableDatabase();
      // synchronous = OFF: don't wait for the OS to flush writes
      db.execSQL("PRAGMA " + "synchronous = OFF");
      // city is concatenated into the SQL text. A null city produces "cityId = null", which
      // matches no rows, so the list comes back empty.
      Cursor cursor = db.rawQuery(query, null);

      // 3. go over each row, build IERoute and add it to list
      IERoute route = null;
      // Positions follow the explicit SELECT list above, which repeats the COLUMNS order.
      if (cursor.moveToFirst()) {
         do {
            route = new ERoute();
            route.setId(Integer.parseInt(cursor.getString(0)));
            route.setName(cursor.getString(1));
            route.setDesc(cursor.getString(2));
            route.setEncodedB64(cursor.getString(3));
            route.setEncodedLevels(cursor.getString(4));
            route.setEncodedB64_2(cursor.getString(5));
            route.setEncodedLevels2(cursor.getString(6));
            route.setShortname(cursor.getString(7));
            route.setActive(cursor.getInt(8) == 1 ? true : false);
            route.setUrl(cursor.getString(9));
            route.setSchedule(cursor.getString(10));
            route.setWpPageId(Integer.parseInt(cursor.getString(11)));
            route.setCityId(Integer.parseInt(cursor.getString(12)));

            // Add the route to the list
            routeList.add(route);
         } while (cursor.moveToNext());
      }
      cursor.close();

      System.out.println("getAllActiveRoutes(city) time: "
            + (System.currentTimeMillis() - startTime));
      return routeList;
   }

}
