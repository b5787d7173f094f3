/*
 * Exposes one SQLite table, location, through a content provider that tells the whole table apart
 * from a single row addressed by a trailing numeric id. query, delete and update turn an id URI
 * into an _id condition combined with the caller's selection. insert accepts only the collection
 * URI and answers with the new row id appended. Writes notify the content resolver so cursors
 * registered by query can reload. Three static helpers build android.location.Location objects
 * from the current cursor row, each from a different set of columns.
 */
package me.sonar.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import me.sonar.android.database.LocationDatabaseHelper;

public class LocationContentProvider extends ContentProvider {
    private static final String AUTHORITY = "me.sonar.android.contentprovider.LocationContentProvider";
    private final static String LOCATION_BASE_PATH = "location";
    public static final int LOCATIONS = 200;
    public static final int LOCATION_ID = 210;
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/location";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/location";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + LOCATION_BASE_PATH);
    /**
     * The # wildcard matches only digits, so location/12 maps to LOCATION_ID while location/abc
     * matches nothing and is rejected by query, delete and update.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, LOCATION_BASE_PATH, LOCATIONS);
        sURIMatcher.addURI(AUTHORITY, LOCATION_BASE_PATH + "/#", LOCATION_ID);
    }

    private LocationDatabaseHelper mDB;

    @Override
    public boolean onCreate() {
        mDB = new LocationDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("location");

        switch (sURIMatcher.match(uri)) {
            case LOCATIONS:
                break;
            case LOCATION_ID:
                // For location/12 this adds _id=12, which SQLiteQueryBuilder ANDs with any
                // selection passed to query; the matcher has already ensured the segment is
                // numeric.
                queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        Cursor cursor = queryBuilder.query(mDB.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor is tied to the request URI, so writes that notify on that URI reach it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsAffected = 0;
        int uriType = sURIMatcher.match(uri);

        SQLiteDatabase sqlDB = mDB.getWritableDatabase();

        switch (uriType) {
            case LOCATIONS:
                // On the collection URI a null selection deletes every row.
                rowsAffected = sqlDB.delete("location", selection, selectionArgs);
                break;
            case LOCATION_ID:
                String id = uri.getLastPathSegment();
                // With no extra selection the id alone decides, and selectionArgs are dropped
                // because this condition has no placeholders.
                if (TextUtils.isEmpty(selection)) {
                    rowsAffected = sqlDB.delete("location", "_id" + "=" + id, null);
                } else {
                    // For location/12 with selection accuracy>? this becomes accuracy>? and
                    // _id=12, and selectionArgs bind to the caller's placeholders.
                    rowsAffected = sqlDB.delete("location", selection + " and " + "_id" + "=" + id, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }

        // Observers are notified after every matched delete, even when no row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsAffected;

    }

    @Override
    public String getType(Uri uri) {
        String contentType = null;
        // A URI that matches neither code falls through and the method returns null.
        switch (sURIMatcher.match(uri)) {
            case LOCATIONS:
                contentType = CONTENT_TYPE;
                break;
            case LOCATION_ID:
                contentType = CONTENT_ITEM_TYPE;
                break;
        }
        return contentType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sURIMatcher.match(uri) == LOCATIONS) {
            Uri retUri;

            long id = mDB.getWritableDatabase().insert("location", null, values);

            if (id != -1) {
                // With new row id 7 the result is the request URI plus /7, but the notification
                // below goes to the collection URI, not to the returned one.
                retUri = ContentUris.withAppendedId(uri, id);
                getContext().getContentResolver().notifyChange(uri, null);
            } else {
                // On failure nothing is notified and the result is the relative URI location/-1.
                retUri = Uri.parse("location" + "/" + id);
            }

            return retUri;
        } else {
            throw new IllegalArgumentException("Invalid URI for insert");
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsAffected = 0;
        int uriType = sURIMatcher.match(uri);

        SQLiteDatabase sqlDB = mDB.getWritableDatabase();
        switch (uriType) {
            case LOCATIONS:
                rowsAffected = sqlDB.update("location", values, selection, selectionArgs);
                break;
            case LOCATION_ID:
                String id = uri.getLastPathSegment();
                // Here the id condition comes first: for location/12 with selection provider=? the
                // clause becomes _id=12 AND provider=?.
                StringBuilder modSelection = new StringBuilder("_id" + "=" + id);
                if (!TextUtils.isEmpty(selection)) {
                    modSelection.append(" AND " + selection);
                }
                rowsAffected = sqlDB.update("location", values, modSelection.toString(), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }

        // As in delete, observers are notified whether or not any row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsAffected;
    }

    /**
     * Rebuilds a full fix from the current row, with the provider column naming the Location's
     * provider. Every column must be present or getColumnIndexOrThrow throws.
     */
    public static Location rowToLocation(Cursor cursor) {
        String providerName = cursor.getString(cursor.getColumnIndexOrThrow("provider"));
        Location location = new Location(providerName);
        location.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
        location.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
        location.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
        location.setAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy")));
        location.setAltitude(cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")));

        return location;
    }

    /**
     * Needs only latitude, longitude and timestamp, so it works with a narrow projection. The
     * provider is the literal Sonar, and accuracy and altitude stay unset, so hasAccuracy and
     * hasAltitude report false.
     */
    public static Location smallRowToLocation(Cursor cursor) {
        Location location = new Location("Sonar");
        location.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
        location.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
        location.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));

        return location;
    }

    /**
     * Reads the same columns as rowToLocation except altitude. It also requires a pongtype column,
     * whose text is carried in the Location's extras under the key pongtype.
     */
    public static Location getDebugLocation(Cursor cursor) {
        String providerName = cursor.getString(cursor.getColumnIndexOrThrow("provider"));
        Location location = new Location(providerName);
        location.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
        location.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
        location.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
        location.setAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy")));

        Bundle extras = new Bundle();
        extras.putString("pongtype", cursor.getString(cursor.getColumnIndexOrThrow("pongtype")));
        location.setExtras(extras);

        return location;
    }

}
