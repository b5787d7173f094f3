package me.sonar.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the location store behind LocationContentProvider: one table "location", a row per saved
 * fix, with a numeric _id. pongtype holds a PongType name, active 1 until the fix is sent.
 */
public class LocationDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "location.db";
    private static final int DATABASE_VERSION = 1;

    private static final String CREATE_TABLE = "CREATE TABLE location ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "provider TEXT, "
            + "latitude REAL, "
            + "longitude REAL, "
            + "timestamp INTEGER, "
            + "accuracy REAL, "
            + "altitude REAL, "
            + "pongtype TEXT, "
            + "active INTEGER)";

    public LocationDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS location");
        onCreate(db);
    }
}
