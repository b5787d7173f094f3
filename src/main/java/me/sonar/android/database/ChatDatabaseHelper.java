package me.sonar.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the chat store behind ChatContentProvider: one table "chat", a row per message. _id holds
 * the message's UUID, sonar_id the other user's sonar id, timestamp the milliseconds as text,
 * outgoing 1 or 0, state one of ChatHelper's STATE_ values.
 */
public class ChatDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "chat.db";
    private static final int DATABASE_VERSION = 1;

    private static final String CREATE_TABLE = "CREATE TABLE chat ("
            + "_id TEXT PRIMARY KEY, "
            + "sonar_id TEXT, "
            + "content TEXT, "
            + "thread_id TEXT, "
            + "state INTEGER, "
            + "timestamp TEXT, "
            + "name TEXT, "
            + "picture_url TEXT, "
            + "outgoing INTEGER)";

    public ChatDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS chat");
        onCreate(db);
    }
}
