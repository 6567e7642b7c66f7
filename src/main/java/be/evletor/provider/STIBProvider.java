/*
 * Backs the app's transit data with one SQLite database, shared as a ContentProvider: the RSS feed
 * items, stop search results, line itineraries, the lines list and a history table whose rows with
 * entrytype 'f' are favorites. Every call resolves its URI through the static UriMatcher to an int
 * code and switches on it against the single writable database opened in onCreate. Reads of the
 * feed may start STIBService to fetch fresh items, and bulk inserts replace cached rows for a key.
 * Reads of favorites or of an itinerary first recompute each row's distance from the device's last
 * known location through the two update-only URIs.
 */
package be.evletor.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import be.evletor.pojo.RSSItem;
import be.evletor.service.STIBService;
import be.evletor.util.Log;
import be.evletor.util.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class STIBProvider extends ContentProvider {

    public static final String PROVIDER_NAME = "be.evletor.android.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME);
    /**
     * Match codes such as this one are what uriMatcher returns; the "item" path maps to it and it
     * reads and writes DatabaseHelper.TABLE_FEED.
     */
    public static final int RSSITEM = 0;

    public static final String SEARCHRESULTS_STOPID = "stopid";
    public static final String SEARCHRESULTS_STOPNAME = "stopname";
    public static final String SEARCHRESULTS_DESTINATIONNAME = "destinationname";
    public static final String SEARCHRESULTS_DESTINATIONCODE = "destinationcode";
    public static final String SEARCHRESULTS_DESTINATIONMODE = "destinationmode";
    /**
     * Column in searchresults that tags each row with the query text it came from, so several
     * searches can be cached side by side and read back by query.
     */
    public static final String SEARCHRESULTS_QUERY = "queryText";

    public static final String SEARCHRESULTS_LINE = "line";
    public static final String SEARCHRESULTS_DISTANCE = "distance";
    public static final String SEARCHRESULTS_LATITUDE = "latitude";
    public static final String SEARCHRESULTS_LONGITUDE = "longitude";

    public static final int SEARCHRESULTS = 1;
    public static final String SEARCHRESULTSADDON = "searchresults";
    public static final Uri SEARCH_URI = Uri.withAppendedPath(CONTENT_URI, SEARCHRESULTSADDON);

    public static final int ITINERARY = 2;
    public static final String TABLE_ITINERARY = "itinerary";
    public static final Uri URI_ITINERARY = Uri.withAppendedPath(CONTENT_URI, TABLE_ITINERARY);

    public static final int TYPE_LINES = 3;
    public static final String TABLE_LINES = "lines";
    public static final Uri URI_LINES = Uri.withAppendedPath(CONTENT_URI, TABLE_LINES);

    public static final int TYPE_HISTORY = 4;
    public static final String TABLE_HISTORY = "history";
    public static final Uri URI_HISTORY = Uri.withAppendedPath(CONTENT_URI, TABLE_HISTORY);

    public static final int TYPE_UPDATE_FAVORITE_DISTANCES = 5;
    public static final String TABLE_UPDATE_FAVORITE_DISTANCES = "updatefavoritedistances";
    public static final Uri URI_UPDATE_FAVORITES_DISTANCES = Uri.withAppendedPath(CONTENT_URI, TABLE_UPDATE_FAVORITE_DISTANCES);

    public static final int TYPE_UPDATE_LINE_STOP_DISTANCES = 6;
    public static final String TABLE_UPDATE_LINE_STOPS_DISTANCES = "updatelinestopsdistances";
    public static final Uri URI_UPDATE_LINE_STOPS_DISTANCES = Uri.withAppendedPath(CONTENT_URI, TABLE_UPDATE_LINE_STOPS_DISTANCES);

    /**
     * Built once in the static block; match() returns UriMatcher.NO_MATCH (-1) for any URI not
     * registered there, which falls to the default branch of every switch.
     */
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "item", RSSITEM);
        uriMatcher.addURI(PROVIDER_NAME, SEARCHRESULTSADDON, SEARCHRESULTS);
        uriMatcher.addURI(PROVIDER_NAME, SEARCHRESULTSADDON + "/*", SEARCHRESULTS);
        // "#" only matches digits, so an itinerary URI is itinerary/<line>/<destcode> with both
        // values numeric, for example itinerary/7/3021.
        uriMatcher.addURI(PROVIDER_NAME, TABLE_ITINERARY + "/#/#" , ITINERARY);
        uriMatcher.addURI(PROVIDER_NAME,TABLE_LINES, TYPE_LINES);
        uriMatcher.addURI(PROVIDER_NAME, TABLE_HISTORY, TYPE_HISTORY);
        uriMatcher.addURI(PROVIDER_NAME, TABLE_UPDATE_FAVORITE_DISTANCES, TYPE_UPDATE_FAVORITE_DISTANCES);
        uriMatcher.addURI(PROVIDER_NAME, TABLE_UPDATE_LINE_STOPS_DISTANCES, TYPE_UPDATE_LINE_STOP_DISTANCES);
    }

    public static final String DBNAME = "stibandroid.db";
    /**
     * Raising this number makes DatabaseHelper.onUpgrade drop and rebuild every table on the next
     * open.
     */
    public static final int DBVERSION = 18;
    protected static final String DB_CREATE_SEARCHRESULTS = "create table if not exists searchresults " +
            "(_id integer primary key autoincrement," +
            "stopid integer," +
            "stopname text not null," +
            "line text not null, " +
            "destinationname text not null," +
            "destinationcode text not null," +
            "destinationmode text null," +
            "queryText text null," +
            "distance float," +
            "latitude float," +
            "longitude float)";
    protected static final String DB_CREATE_ITINERARY = "create table if not exists itinerary " +
            "(_id integer primary key autoincrement," +
            "line text not null," +
            "mode text not null," +
            "destcode text not null, " +
            "stopid int," +
            "stopname text not null," +
            "latitude float," +
            "longitude float," +
            "presence text," +
            "distance float)";
    /**
     * Unlike the other statements this has no space between the table name and the opening
     * bracket; SQLite accepts it.
     */
    protected static final String DB_CREATE_LINES = "create table if not exists lines" +
            "(_id integer primary key autoincrement," +
            "id text," +
            "mode text not null," +
            "destination1 text not null," +
            "destination2 text not null," +
            "fgcolor text not null," +
            "bgcolor text not null)";
    protected static final String DB_CREATE_HISTORY = "create table if not exists history " +
            "(_id integer primary key autoincrement," +
            "line text not null," +
            "iti text not null, " +
            "mode text not null," +
            "stop text null," +
            "stopname text null," +
            "destination text null," +
            "entrytype text not null," +
            "latitude float," +
            "longitude float," +
            "distance float)";
    /**
     * Opened once in onCreate and shared by all provider methods; DatabaseHelper keeps the
     * connection's schema in step with DBVERSION.
     */
    public SQLiteDatabase db;
    public DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        dbHelper = new DatabaseHelper(context);
        // Opening here runs DatabaseHelper.onCreate or onUpgrade on first use, so the schema and
        // the favorites import happen at provider start.
        this.db = dbHelper.getWritableDatabase();
        return (db != null);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        // Search results and lines are cleared in full whatever selection is passed; only history
        // honours selection. The feed and itinerary cases delete nothing and return 0.
        switch (uriMatcher.match(uri)) {
            case RSSITEM:
                break;
            case ITINERARY:
                break;
            case SEARCHRESULTS:
                count = db.delete(DatabaseHelper.TABLE_SEARCHRESULTS, null, null);
                break;
            case TYPE_LINES :
                count = db.delete(TABLE_LINES,null,null);
                break;
            case TYPE_HISTORY:
                count = db.delete(TABLE_HISTORY, selection, selectionArgs);
                break;
            default:
                break;
        }
        // Observers are told only when at least one row was removed.
        if (count != 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // The update-only URIs and unmatched URIs give null.
        String type = null;
        // Search results and itineraries share one MIME type, both being lists of stops.
        switch (uriMatcher.match(uri)) {
            case RSSITEM:
                type = "vnd.be.stib.dir/rssitem";
                break;
            case SEARCHRESULTS:
                type = "vnd.be.stib.dir/stops";
                break;
            case ITINERARY:
                type = "vnd.be.stib.dir/stops";
                break;
            case TYPE_LINES:
                type = "vnd.be.stib.dir/lines";
                break;
            case TYPE_HISTORY:
                type = "vnd.be.stib.dir/historyfavorites";
                break;
            default:
                break;
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowID;
        Uri _uri = null;
        // The returned URI appends the new row id to the table's URI; for the feed or an unmatched
        // URI nothing is inserted and null is returned.
        switch (uriMatcher.match(uri)) {
            case RSSITEM:
                break;
            case SEARCHRESULTS:
                rowID = db.insert(DatabaseHelper.TABLE_SEARCHRESULTS, "", values);
                // Search and itinerary inserts notify the base table URI rather than the URI that
                // was passed in, so observers of any search or itinerary are told.
                this.getContext().getContentResolver().notifyChange(SEARCH_URI, null);
                Log.v(getClass().getSimpleName(), "Inserted an item at " + uri);
                _uri = Uri.withAppendedPath(SEARCH_URI, String.valueOf(rowID));
                break;
            case ITINERARY:
                rowID = db.insert(TABLE_ITINERARY, "", values);
                this.getContext().getContentResolver().notifyChange(URI_ITINERARY, null);
                _uri = Uri.withAppendedPath(URI_ITINERARY, String.valueOf(rowID));
                break;
            case TYPE_LINES :
                rowID = db.insert(TABLE_LINES, "", values);
                this.getContext().getContentResolver().notifyChange(uri, null);
                _uri = Uri.withAppendedPath(URI_LINES, String.valueOf(rowID));
                break;
            case TYPE_HISTORY:
                rowID = db.insert(TABLE_HISTORY, "", values);
                this.getContext().getContentResolver().notifyChange(uri, null);
                // A new history row may be a favorite, so the favorite distances are recomputed
                // right away through the update-only URI.
                this.getContext().getContentResolver().update(URI_UPDATE_FAVORITES_DISTANCES, null, null, null);
                _uri = Uri.withAppendedPath(URI_HISTORY, String.valueOf(rowID));
                break;
            default:
                break;
        }
        return _uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String orderBy = null;
        Cursor cursor = null;
        int uriNumber = uriMatcher.match(uri);
        Log.v(getClass().getSimpleName(), "Querying URI " + uri);
        switch (uriNumber) {
            // A fetch starts only when selection is null and no request was stored for this URI
            // string in the last 10000 ms, for example stored at 1000 and queried at 9000 gives
            // 8000 and no fetch, queried at 12000 gives 11000 and a fetch.
            case RSSITEM:
                // Refresh the feed at most once every 10 seconds per URI
                if (lastRequests.containsKey(uri) || (lastRequests.get(uri.toString()) != null && Calendar.getInstance().getTime().getTime() - lastRequests.get(uri.toString()) <= 10000))
                    ;
                else if (selection == null) {
                    // The time is stored before the service starts, so repeated queries within the
                    // window do not start it again while the fetch is running.
                    lastRequests.put(uri.toString(), System.currentTimeMillis());
                    Intent i = new Intent(getContext(), STIBService.class);
                    i.setAction("be.evletor.action.fetchfeeditems");
                    getContext().startService(i);
                }
                // The cached rows are returned at once whether or not a fetch started; bulkInsert
                // on this URI later replaces them and notifies observers.
                cursor = db.query(DatabaseHelper.TABLE_FEED, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SEARCHRESULTS:
                // With a query segment the caller's selection is replaced by an exact match on
                // queryText, so searchresults/abc returns only rows cached for "abc".
                if (uri.getPathSegments().size() == 2) {
                    selection = SEARCHRESULTS_QUERY + "=?";
                    selectionArgs = new String[]{uri.getPathSegments().get(1)};
                    Log.v(getClass().getSimpleName(), "Selection: " + selection);
                }
                // Results come back in insertion order; the caller's sortOrder is not passed for
                // this table.
                cursor = db.query(DatabaseHelper.TABLE_SEARCHRESULTS, projection, selection, selectionArgs, null, null, orderBy);
                break;
            case ITINERARY:
                // With line and destination code in the path the caller's selection is replaced,
                // and the same clause is reused below to refresh distances for just those stops.
                if (uri.getPathSegments().size() == 3) {
                    selection = SEARCHRESULTS_LINE + "='"
                            + uri.getPathSegments().get(1) + "' and destcode='" +
                            uri.getPathSegments().get(2) + "'";
                    Log.v(getClass().getSimpleName(), "Selection: " + selection);
                    // Distances are rewritten before the read so the returned rows carry distances
                    // from the current last known location.
                    this.update(URI_UPDATE_LINE_STOPS_DISTANCES, null, selection, null);
                }
                cursor = db.query(TABLE_ITINERARY, projection, selection, selectionArgs, null, null, orderBy);
                break;
            case TYPE_LINES :
                cursor = db.query(TABLE_LINES, projection, selection, selectionArgs, null, null, orderBy);
                break;
            case TYPE_HISTORY:
                // Every history read first refreshes favorite distances, so distance reflects the
                // device position at query time.
                this.update(URI_UPDATE_FAVORITES_DISTANCES, null, null, null);
                cursor = db.query(TABLE_HISTORY, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                break;
        }
        // Registering the query URI makes the returned cursor observe later notifyChange calls on
        // that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int rowsUpdated = 0;
        int uriMatcherType = uriMatcher.match(uri);
        switch (uriMatcherType) {
            case RSSITEM:
                break;
            case ITINERARY:
                // Same selection as in query, so an update on itinerary/<line>/<destcode> is
                // limited to that line and destination.
                if (uri.getPathSegments().size() == 3) {
                    selection = SEARCHRESULTS_LINE + "='"
                            + uri.getPathSegments().get(1) + "' and destcode='" +
                            uri.getPathSegments().get(2) + "'";
                    Log.v(getClass().getSimpleName(), "Selection: " + selection);
                }
                rowsUpdated = db.update(TABLE_ITINERARY, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case TYPE_UPDATE_FAVORITE_DISTANCES:
            case TYPE_UPDATE_LINE_STOP_DISTANCES:
                // Both distance URIs share this path and differ only in which table is read and
                // written; with no last known fix nothing is updated, 0 is returned and nobody is
                // notified.
                Location location = getLastKnownLocation();
                if (location == null) break;
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                HashMap<Integer, ContentValues> valuesMap = new HashMap<Integer, ContentValues>();
                final Cursor cursorQuery;
                // Favorites are history rows with entrytype 'f'; for itinerary stops the caller's
                // selection, when given, limits the rows.
                if (uriMatcherType == TYPE_UPDATE_FAVORITE_DISTANCES)
                    cursorQuery = db.query(TABLE_HISTORY, null, "entrytype='f'", null, null, null, null);
                else
                    cursorQuery = db.query(TABLE_ITINERARY, null, selection, null, null, null, null);
                cursorQuery.moveToFirst();
                // An empty cursor skips the loop and the transaction but still notifies below.
                if(cursorQuery.getCount()!=0){
                    do {
                        double stopLatitude = cursorQuery.getDouble(cursorQuery.getColumnIndex("latitude"));
                        double stopLongitude = cursorQuery.getDouble(cursorQuery.getColumnIndex("longitude"));
                        Log.v(getClass().getName(),"Latitude: "+latitude+" Longitude: "+longitude+" Stop latitude: "+stopLatitude+" Stop longitude: "+stopLongitude+" Distance: "+Util.distance(latitude,longitude,stopLatitude,stopLongitude,'K'));
                        int _id = cursorQuery.getInt(cursorQuery.getColumnIndex("_id"));
                        // Rows are skipped when the device latitude or longitude is not positive;
                        // continue in a do-while still runs moveToNext, so the loop goes on to the
                        // next row.
                        if (latitude <= 0 || longitude <= 0) continue;
                        ContentValues distanceValues = new ContentValues(1);
                        // The value stored in the distance column is what Util.distance returns
                        // for the 'K' flag from the device position to the stop.
                        distanceValues.put(SEARCHRESULTS_DISTANCE, Util.distance(latitude, longitude, stopLatitude, stopLongitude, 'K'));
                        valuesMap.put(_id, distanceValues);
                    } while(cursorQuery.moveToNext());
                    // New values are first gathered in the map keyed by _id, and then all writes
                    // go in one transaction after the read has finished.
                    try {
                        db.beginTransaction();
                        for(Map.Entry<Integer,ContentValues> entry : valuesMap.entrySet()){
                            if (uriMatcherType == TYPE_UPDATE_FAVORITE_DISTANCES)
                                rowsUpdated += db.update(TABLE_HISTORY, entry.getValue(), "_id='"+String.valueOf(entry.getKey())+"'", null);
                            else
                                rowsUpdated += db.update(TABLE_ITINERARY, entry.getValue(), "_id='"+String.valueOf(entry.getKey())+"'", null);
                            Log.v(getClass().getName(),"CV: "+String.valueOf(entry.getValue()));
                        }
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                }
                cursorQuery.close();
                // Observers of the whole history or itinerary URI are told, so open lists reload
                // with the new distances.
                getContext().getContentResolver().notifyChange(uriMatcherType == TYPE_UPDATE_FAVORITE_DISTANCES ? URI_HISTORY : URI_ITINERARY, null);
                break;
        }

        return rowsUpdated;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int count = 0;
        // Each branch replaces the cached rows for its key and returns values.length, the count
        // passed in, not the count of rows actually stored; any exception returns 0.
        if (uriMatcher.match(uri) == SEARCHRESULTS) {
            try {
                // The delete runs before the transaction, so rows cached earlier for this query
                // are gone even if the inserts then fail; the URI must carry the query segment.
                count = db.delete(DatabaseHelper.TABLE_SEARCHRESULTS, SEARCHRESULTS_QUERY + "=?", new String[]{uri.getPathSegments().get(1)});
                Log.v(getClass().getSimpleName(), "Where clause: " + SEARCHRESULTS_QUERY + "='" + uri.getPathSegments().get(1) + "'");
                Log.v(getClass().getSimpleName(), "Deleted " + count + " items.");
                db.beginTransaction();
                Log.v(getClass().getName(), "Transaction.");
                for (ContentValues cv : values) {
                    // Every row is tagged with the query text from the URI, so a later query on
                    // the same URI finds it.
                    cv.put(SEARCHRESULTS_QUERY, uri.getPathSegments().get(1));
                    db.insert(
                            DatabaseHelper.TABLE_SEARCHRESULTS, "", cv);
                    Log.v(getClass().getName(), "Inserting CV " + cv);
                }
                Log.v(getClass().getSimpleName(), "Inserted " + values.length + " items");
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            } finally {
                db.endTransaction();
            }
            Log.v(getClass().getName(), "Notifying change on " + uri);
            getContext().getContentResolver().notifyChange(uri, null);
            return values.length;
        } else if (uriMatcher.match(uri) == RSSITEM) {
            try {
                // Here the delete runs inside the transaction, so a failed insert rolls back and
                // keeps the old feed rows.
                db.beginTransaction();
                db.delete(DatabaseHelper.TABLE_FEED, null, null);
                for (ContentValues cv : values) {
                    db.insert(
                            DatabaseHelper.TABLE_FEED, "", cv);
                    Log.v(getClass().getName(), "Inserting...");
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            } finally {
                db.endTransaction();
            }
            Log.v(getClass().getName(), "Notifying change on " + uri);
            getContext().getContentResolver().notifyChange(uri, null);
            return values.length;
        } else if (uriMatcher.match(uri) == ITINERARY) {
            // The itinerary for one line and destination is replaced whole; other itineraries stay
            // cached.
            String selection = SEARCHRESULTS_LINE + "='"
                    + uri.getPathSegments().get(1) + "' and destcode='" +
                    uri.getPathSegments().get(2) + "'";
            try{
                count = db.delete(TABLE_ITINERARY, selection, null);
                db.beginTransaction();
                Log.v(getClass().getName(), "Transaction.");
                for (ContentValues cv : values) {
                    db.insert(
                            TABLE_ITINERARY, "", cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            } finally {
                db.endTransaction();
            }
            // Runs after the transaction ends so the new stops get distances; this call notifies
            // URI_ITINERARY and the next line notifies the specific URI.
            this.update(URI_UPDATE_LINE_STOPS_DISTANCES, null, selection, null);
            Log.v(getClass().getName(), "Notifying change on " + uri);
            getContext().getContentResolver().notifyChange(uri, null);
            return values.length;
        } else if (uriMatcher.match(uri) == TYPE_LINES) {
            try{
                // As with the feed, the lines list is replaced in one transaction and a failure
                // keeps the old list.
                db.beginTransaction();
                db.delete(TABLE_LINES, null, null);
                for (ContentValues cv : values) {
                    db.insert(
                            TABLE_LINES, "", cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            } finally {
                db.endTransaction();
            }
            getContext().getContentResolver().notifyChange(uri, null);
            return values.length;
        }
        // Any other URI falls back to the ContentProvider default, which inserts the values one by
        // one through insert.
        return super.bulkInsert(uri, values);
    }

    /**
     * Creates, upgrades and seeds the schema; it holds the context so onCreate can open the second
     * database for the favorites import.
     */
    protected static class DatabaseHelper extends SQLiteOpenHelper {

        private Context context;

        DatabaseHelper(Context context) {
            super(context, DBNAME, null, DBVERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The feed table's SQL comes from RSSItem, so its columns follow that class and not
            // the constants here.
            db.execSQL(new RSSItem().getCreateSQLStatement());
            db.execSQL(DB_CREATE_SEARCHRESULTS);
            db.execSQL(DB_CREATE_ITINERARY);
            db.execSQL(DB_CREATE_LINES);
            db.execSQL(DB_CREATE_HISTORY);
            //Importing old favorites.
            OldDatabaseHelper dbHelper = new OldDatabaseHelper(context);
            // The old database is opened under the name "realtime_stib" with a helper whose
            // callbacks do nothing, so a missing file opens as an empty database whose history
            // query throws and is caught, leaving the new history empty.
            final SQLiteDatabase db2 = dbHelper.getReadableDatabase();
            if (db2 != null) {
                Cursor c = null;
                try {
                    // Only favorites, rows with entrytype 'f', are carried over; other history
                    // rows are left behind.
                    c = db2.rawQuery("select * from " + TABLE_HISTORY + " where entrytype='f'", null);
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        do {
                            ContentValues cv = new ContentValues();
                            // The old id column becomes _id so favorites keep their identifiers;
                            // distance is not copied and stays null until the next
                            // favorite-distance refresh.
                            cv.put("_id", c.getInt(c.getColumnIndex("id")));
                            cv.put("line", c.getString(c.getColumnIndex("line")));
                            cv.put("iti", c.getString(c.getColumnIndex("iti")));
                            cv.put("mode", c.getString(c.getColumnIndex("mode")));
                            cv.put("stop", c.getString(c.getColumnIndex("stop")));
                            cv.put("stopname", c.getString(c.getColumnIndex("stopname")));
                            cv.put("destination", c.getString(c.getColumnIndex("destination")));
                            cv.put("entrytype", c.getString(c.getColumnIndex("entrytype")));
                            cv.put("latitude", c.getFloat(c.getColumnIndex("latitude")));
                            cv.put("longitude", c.getFloat(c.getColumnIndex("longitude")));
                            db.insert(TABLE_HISTORY, "", cv);
                        } while (c.moveToNext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(c!=null) c.close();
                    // The old database is closed in every case, including when its query failed.
                    db2.close();
                }

            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.v(getClass().getName(), "Updating db to version " + DBVERSION);
            // Every table is dropped whatever the old and new versions are, so all cached data
            // goes; onCreate then rebuilds the schema and imports favorites again from the old
            // database.
            db.execSQL("drop table if exists " + DatabaseHelper.TABLE_FEED);
            db.execSQL("drop table if exists " + DatabaseHelper.TABLE_SEARCHRESULTS);
            db.execSQL("drop table if exists " + TABLE_ITINERARY);
            db.execSQL("drop table if exists " + TABLE_LINES);
            db.execSQL("drop table if exists " + TABLE_HISTORY);
            onCreate(db);
        }

        protected static class OldDatabaseHelper extends SQLiteOpenHelper {

            public OldDatabaseHelper(Context context) {
                // Opens the old database by name at a fixed version, reading it as is without
                // creating or migrating any table.
                super(context, "realtime_stib", null, 1000);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }

        protected static final String TABLE_FEED = "item";
        protected static final String TABLE_SEARCHRESULTS = "searchresults";
    }

    /**
     * Reads the network and GPS providers' cached fixes and returns the newer by getTime; with
     * only one fix that one is returned, and with neither it returns null.
     */
    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location locationGPS = locationManager
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // When only one fix is missing: a missing network fix returns the GPS fix, and a missing
        // GPS fix falls through to return the network fix.
        if (locationNetwork == null || locationGPS == null) {
            if (locationNetwork == null) return locationGPS;
        }
        else {
            // On equal times the GPS fix wins.
            if (locationNetwork.getTime() > locationGPS.getTime()) 
            	return locationNetwork;
            else return locationGPS;
        }
        return locationNetwork;
    }

    /**
     * Maps a feed URI string to the time, in milliseconds, of the last fetch started for it; it
     * lives in memory only, so each new provider process starts with no entries.
     */
    private final HashMap<String, Long> lastRequests = new HashMap<String, Long>();
}
