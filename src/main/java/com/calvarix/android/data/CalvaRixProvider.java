/*
 * Exposes four SQLite tables (userdata, spots, last_search and containers) through a content
 * provider that picks the table from the URI path. A static UriMatcher turns each path into an
 * integer code, and query, insert, update, delete and getType all switch on that code. Query also
 * limits the columns a caller can see, using a projection map for each table. One DatabaseHelper,
 * created in onCreate and shared by every operation, opens the file on first use and builds or
 * migrates the schema. Cursors returned by query listen on the request URI, so the change
 * notifications sent by the write methods tell them to reload.
 */
package com.calvarix.android.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * Content provider over the calvarix.db SQLite file, with one table per URI path. Unknown paths
 * make every operation throw IllegalArgumentException, and every write notifies observers of the
 * URI.
 */
public class CalvaRixProvider extends ContentProvider {

    private static final String TAG = "CalvaRixProvider";

    private static final String DATABASE_NAME = "calvarix.db";
    private static final int DATABASE_VERSION = 29;
    private static final String TABLE_NAME_USER = "userdata";
    private static final String TABLE_NAME_SPOT = "spots";
    private static final String TABLE_NAME_LAST_SEARCH = "last_search";
    private static final String TABLE_NAME_CONTAINERS = "containers";
    /**
     * Each map lists, for one table, the columns a query may name, mapped to themselves. A null
     * projection selects every value in the map. A requested column that is not in the map makes
     * SQLiteQueryBuilder throw IllegalArgumentException.
     */
    private static HashMap<String, String> userProjectionMap;
    private static HashMap<String, String> spotProjectionMap;
    private static HashMap<String, String> lastSearchProjectionMap;
    private static HashMap<String, String> containersProjectionMap;
    /**
     * Built once in the static block. For a path with no match it returns -1, which falls to the
     * default branch of every switch.
     */
    private static final UriMatcher sUriMatcher;
    /**
     * SPOT addresses a single spots row through the numeric last segment of its path, while each
     * other code addresses a whole table.
     */
    private static final int USER = 1;
    private static final int SPOT = 2;
    private static final int SPOTS = 3;
    private static final int LAST_SEARCH = 4;
    private static final int CONTAINERS = 5;
    /**
     * Assigned in onCreate. Each operation asks it for the writable database, which opens the file
     * the first time it is asked.
     */
    private CalvaRixProvider.DatabaseHelper dbHelper;

    static {
        // The matcher uses the same authority that User.Users builds its CONTENT_URI from, so both
        // read it through getAuthority.
        String AUTHORITY = getAuthority();
        Uri BASE_URI = Uri.parse(new StringBuilder().append("content://").append(AUTHORITY).toString());
        sUriMatcher = new UriMatcher(-1);
        sUriMatcher.addURI(AUTHORITY, "user", USER);
        // The # wildcard matches only digits. So spot/42 matches SPOT, but spot/abc matches
        // nothing and is rejected.
        sUriMatcher.addURI(AUTHORITY, "spot/#", SPOT);
        sUriMatcher.addURI(AUTHORITY, "spots", SPOTS);
        sUriMatcher.addURI(AUTHORITY, "last_search", LAST_SEARCH);
        sUriMatcher.addURI(AUTHORITY, "containers", CONTAINERS);
        userProjectionMap = new HashMap<>();
        userProjectionMap.put("_id", "_id");
        userProjectionMap.put("access_level", "access_level");
        userProjectionMap.put("email", "email");
        userProjectionMap.put("profile_id", "profile_id");
        userProjectionMap.put("token", "token");
        userProjectionMap.put("username", "username");
        userProjectionMap.put("zip", "zip");
        userProjectionMap.put("member_level", "member_level");
        userProjectionMap.put("member_level_name", "member_level_name");
        userProjectionMap.put("show_ads", "show_ads");
        userProjectionMap.put("show_ads_toggle", "show_ads_toggle");
        userProjectionMap.put("default_ads_toggle_state", "default_ads_toggle_state");
        userProjectionMap.put("can_toggle_ads", "can_toggle_ads");
        containersProjectionMap = new HashMap<>();
        containersProjectionMap.put("_id", "_id");
        containersProjectionMap.put("container_type_id", "container_type_id");
        containersProjectionMap.put("profile_id", "profile_id");
        containersProjectionMap.put("options", "options");
        containersProjectionMap.put("name", "name");
        containersProjectionMap.put("local_map_id", "local_map_id");
        lastSearchProjectionMap = new HashMap<>();
        lastSearchProjectionMap.put("_id", "_id");
        lastSearchProjectionMap.put("spot_id", "spot_id");
        // Any column added to the spots schema must also be added here, or queries cannot read it.
        spotProjectionMap = new HashMap<>();
        spotProjectionMap.put("_id", "_id");
        spotProjectionMap.put("fav_spot_id", "fav_spot_id");
        spotProjectionMap.put("alert_active", "alert_active");
        spotProjectionMap.put("alert_exists", "alert_exists");
        spotProjectionMap.put("distance", "distance");
        spotProjectionMap.put("favorite_sort_order", "favorite_sort_order");
        spotProjectionMap.put("is_favorite", "is_favorite");
        spotProjectionMap.put("latitude", "latitude");
        spotProjectionMap.put("longitude", "longitude");
        spotProjectionMap.put("spot_message", "spot_message");
        spotProjectionMap.put("name", "name");
        spotProjectionMap.put("provider", "provider");
        spotProjectionMap.put("rank", "rank");
        spotProjectionMap.put("region_id", "region_id");
        spotProjectionMap.put("source_message", "source_message");
        spotProjectionMap.put("status_id", "status_id");
        spotProjectionMap.put("status_message", "status_message");
        spotProjectionMap.put("timestamp", "timestamp");
        spotProjectionMap.put("spot_type", "spot_type");
        spotProjectionMap.put("upgrade_available", "upgrade_available");
        spotProjectionMap.put("water_temperature", "water_temperature");
        spotProjectionMap.put("wave_height", "wave_height");
        spotProjectionMap.put("wave_period", "wave_period");
        spotProjectionMap.put("wind_direction_text", "wind_direction_text");
        spotProjectionMap.put("wind_direction_deg", "wind_direction_deg");
        spotProjectionMap.put("wind_speed_average", "wind_speed_average");
        spotProjectionMap.put("wind_speed_gust", "wind_speed_gust");
        spotProjectionMap.put("wind_speed_lull", "wind_speed_lull");
        spotProjectionMap.put("air_temperature", "air_temperature");
        spotProjectionMap.put("thumbnail", "thumbnail");
        spotProjectionMap.put("pressure", "pressure");
        spotProjectionMap.put("wind_desc", "wind_desc");
        spotProjectionMap.put("last_wind_ob_utc", "last_wind_ob_utc");
    }

    public CalvaRixProvider() {
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case USER:
                count = db.delete("userdata", where, whereArgs);
                break;
            case SPOT:
                // Segment 0 is "spot", so segment 1 is the id. For spot/42 with where "is_favorite
                // = 1", the clause becomes "_id = 42 AND (is_favorite = 1)". The parentheses keep
                // an OR in the caller's clause from escaping the id test.
                count = db.delete("spots", new StringBuilder().append("_id = ").append((String)uri.getPathSegments().get(1)).append(!TextUtils.isEmpty(where)?" AND (" + where + ')':"").toString(), whereArgs);
                break;
            case SPOTS:
                count = db.delete("spots", where, whereArgs);
                break;
            case LAST_SEARCH:
                count = db.delete("last_search", where, whereArgs);
                break;
            case CONTAINERS:
                count = db.delete("containers", where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException(new StringBuilder().append("Unknown URI ").append(uri).toString());
        }

        // The notification is sent even when count is zero.
        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case USER:
                return "vnd.android.cursor.item/vnd.com.calvarix.android.data.user";
            case SPOT:
                return "vnd.android.cursor.item/vnd.com.calvarix.android.data.spot";
            case SPOTS:
                return "vnd.android.cursor.dir/vnd.com.calvarix.android.data.spot";
            case LAST_SEARCH:
                return "vnd.android.cursor.dir/vnd.int";
            case CONTAINERS:
                return "vnd.android.cursor.dir/vnd.com.braravio.library.data.container";
            default:
                throw new IllegalArgumentException(new StringBuilder().append("Unknown URI ").append(uri).toString());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values;
        if(initialValues != null) {
            // The values are copied into a new ContentValues, so the caller's object is not
            // changed. A null argument becomes an empty set of values.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        long rowId;
        switch (sUriMatcher.match(uri)) {
            case USER:
                // The second argument is the null column hack. When values is empty, SQLite still
                // needs one named column, so the row is inserted with username set to NULL.
                rowId = db.insert("userdata", "username", values);
                break;
            case SPOT:
                // SPOT inserts the same way as SPOTS, and the id in a spot/# URI is not used. Any
                // _id must come from values.
                rowId = db.insert("spots", "name", values);
                break;
            case SPOTS:
                rowId = db.insert("spots", "name", values);
                break;
            case LAST_SEARCH:
                rowId = db.insert("last_search", "spot_id", values);
                break;
            case CONTAINERS:
                rowId = db.insert("containers", "local_map_id", values);
                break;
            default:
                throw new IllegalArgumentException(new StringBuilder().append("Unknown URI ").append(uri).toString());
        }

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so the failure is
        // raised here as an SQLException.
        if(rowId < 0L) {
            throw new SQLException(new StringBuilder().append("Failed to insert row ").append(rowId).append(" into ").append(uri).toString());
        } else {
            // The row URI is the request URI plus the new id; for example, containers with rowId 7
            // becomes containers/7. A cursor registered on containers still hears this, because
            // cursors listen for descendant URIs too.
            this.getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(uri, rowId), null);
            return ContentUris.withAppendedId(uri, rowId);
        }
    }

    @Override
    public boolean onCreate() {
        this.dbHelper = new CalvaRixProvider.DatabaseHelper(this.getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            case USER:
                qb.setTables("userdata");
                qb.setProjectionMap(userProjectionMap);
                break;
            case SPOT:
                qb.setTables("spots");
                qb.setProjectionMap(spotProjectionMap);
                // SQLiteQueryBuilder ANDs this clause with the caller's selection, so a selection
                // on spot/42 can only narrow the result within row 42.
                qb.appendWhere(new StringBuilder().append("_id = ").append((String)uri.getPathSegments().get(1)).toString());
                break;
            case SPOTS:
                qb.setTables("spots");
                qb.setProjectionMap(spotProjectionMap);
                break;
            case LAST_SEARCH:
                qb.setTables("last_search");
                qb.setProjectionMap(lastSearchProjectionMap);
                break;
            case CONTAINERS:
                qb.setTables("containers");
                qb.setProjectionMap(containersProjectionMap);
                break;
            default:
                throw new IllegalArgumentException(new StringBuilder().append("Unknown URI ").append(uri).toString());
        }

        // Reads also use the writable handle. The first call here may run DatabaseHelper.onCreate
        // or onUpgrade.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        if(c != null) {
            // Writes call notifyChange on this URI or on a child of it, such as spots/5, and that
            // flags this cursor so it reloads.
            c.setNotificationUri(this.getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case USER:
                count = db.update("userdata", values, where, whereArgs);
                break;
            case SPOT:
                // This uses the same id-plus-caller clause as delete. The id is written into the
                // SQL directly, so whereArgs bind only to placeholders in the caller's part.
                count = db.update("spots", values, new StringBuilder().append("_id = ").append((String)uri.getPathSegments().get(1)).append(!TextUtils.isEmpty(where)?" AND (" + where + ')':"").toString(), whereArgs);
                break;
            case SPOTS:
                count = db.update("spots", values, where, whereArgs);
                break;
            case LAST_SEARCH:
                count = db.update("last_search", values, where, whereArgs);
                break;
            case CONTAINERS:
                count = db.update("containers", values, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException(new StringBuilder().append("Unknown URI ").append(uri).toString());
        }

        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Static, so the static initializer can use it before any instance exists, and so can contract
     * classes such as User.Users.
     */
    public static String getAuthority() {
        return "com.calvarix.android.ikitesurfprovider";
    }

    /**
     * Opens calvarix.db at version 29. SQLiteOpenHelper compares this number with the one stored
     * in the file, then calls onCreate for a new file or onUpgrade for a lower stored version.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "calvarix.db", null, 29);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("onCreateDatabase", "true");
            db.execSQL("CREATE TABLE userdata (_id INTEGER PRIMARY KEY AUTOINCREMENT,email VARCHAR(255),access_level INTEGER,profile_id INTEGER,username VARCHAR(255),zip INTEGER,token VARCHAR(255),member_level_name VARCHAR(255),show_ads VARCHAR(255),show_ads_toggle VARCHAR(255),default_ads_toggle_state VARCHAR(255),can_toggle_ads VARCHAR(255),member_level VARCHAR(255));");
            db.execSQL("CREATE TABLE last_search (_id INTEGER PRIMARY KEY AUTOINCREMENT,spot_id INTEGER);");
            // In spots, ON CONFLICT REPLACE means that inserting an _id that already exists
            // overwrites that row. The other tables let SQLite assign increasing ids.
            db.execSQL("CREATE TABLE spots (_id INTEGER PRIMARY KEY ON CONFLICT REPLACE,alert_active BOOLEAN,alert_exists BOOLEAN,distance REAL,favorite_sort_order INTEGER,is_favorite BOOLEAN,latitude REAL,longitude REAL,spot_message TEXT,name VARCHAR(255),provider INTEGER,rank REAL,region_id INTEGER,source_message TEXT,status_id INTEGER,status_message TEXT,timestamp TIMESTAMP,spot_type INTEGER,upgrade_available BOOLEAN,water_temperature REAL,wave_height REAL,wave_period REAL,wind_direction_text VARCHAR(255),wind_direction_deg INTEGER,wind_speed_average REAL,wind_speed_gust REAL,wind_speed_lull REAL,air_temperature REAL,thumbnail TEXT,pressure REAL,wind_desc TEXT,last_wind_ob_utc REAL,fav_spot_id INTEGER);");
            db.execSQL("CREATE TABLE containers (_id INTEGER PRIMARY KEY AUTOINCREMENT,container_type_id VARCHAR(255),profile_id VARCHAR(255),name VARCHAR(255),local_map_id INTEGER,options TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("Upgrade Old Version:", " " + oldVersion + " New Version: " + newVersion);
            // Older versions fall through each following case down to the column check
            switch(oldVersion) {
                // For versions 1 to 25, each case drops and recreates all four tables, so the
                // stored data is lost. Falling through from version 3, for instance, calls
                // dropForOldVersions 23 times, and each call leaves the same empty schema. The
                // column check then finds both columns already present.
                case 1:
                    this.dropForOldVersions(db);
                case 2:
                    this.dropForOldVersions(db);
                case 3:
                    this.dropForOldVersions(db);
                case 4:
                    this.dropForOldVersions(db);
                case 5:
                    this.dropForOldVersions(db);
                case 6:
                    this.dropForOldVersions(db);
                case 7:
                    this.dropForOldVersions(db);
                case 8:
                    this.dropForOldVersions(db);
                case 9:
                    this.dropForOldVersions(db);
                case 10:
                    this.dropForOldVersions(db);
                case 11:
                    this.dropForOldVersions(db);
                case 12:
                    this.dropForOldVersions(db);
                case 13:
                    this.dropForOldVersions(db);
                case 14:
                    this.dropForOldVersions(db);
                case 15:
                    this.dropForOldVersions(db);
                case 16:
                    this.dropForOldVersions(db);
                case 17:
                    this.dropForOldVersions(db);
                case 18:
                    this.dropForOldVersions(db);
                case 19:
                    this.dropForOldVersions(db);
                case 20:
                    this.dropForOldVersions(db);
                case 21:
                    this.dropForOldVersions(db);
                case 22:
                    this.dropForOldVersions(db);
                case 23:
                    this.dropForOldVersions(db);
                case 24:
                    this.dropForOldVersions(db);
                case 25:
                    this.dropForOldVersions(db);
                // From version 26 or 28 the data is kept, and only the two newer spots columns are
                // added if they are missing. Versions that are not listed leave the schema as it
                // is.
                case 26:
                case 28:
                    // LIMIT 0 returns no rows, but the cursor still carries the column names,
                    // which is all that getColumnIndex needs; it returns -1 for a missing column.
                    Cursor columnCursor = db.rawQuery("SELECT * FROM spots LIMIT 0", (String[])null);
                    if(columnCursor.getColumnIndex("last_wind_ob_utc") == -1) {
                        db.execSQL("ALTER TABLE spots ADD COLUMN last_wind_ob_utc INTEGER DEFAULT 0");
                    }

                    if(columnCursor.getColumnIndex("fav_spot_id") == -1) {
                        db.execSQL("ALTER TABLE spots ADD COLUMN fav_spot_id INTEGER DEFAULT 0");
                    }
                    columnCursor.close();
                    break;
                default:
                    break;
            }
        }

        /**
         * Drops all four tables and rebuilds them through onCreate, leaving empty tables in the
         * current layout. IF EXISTS stops a drop from failing when a table was never created.
         */
        private void dropForOldVersions(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS userdata");
            db.execSQL("DROP TABLE IF EXISTS spots");
            db.execSQL("DROP TABLE IF EXISTS last_search");
            db.execSQL("DROP TABLE IF EXISTS containers");
            this.onCreate(db);
        }
    }
}
