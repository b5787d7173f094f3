/*
 * Exposes one SQLite table, chat, through a content provider, using the helper built in onCreate.
 * Writes notify the content resolver, so cursors registered by query can reload. URIs under the
 * authority map to a list code or a numeric-id code, but only getType and insert consult that
 * mapping. query, update and delete act on the whole table, narrowed only by the caller's
 * selection. Two static helpers turn the current row of a cursor over this data into a SonarChat
 * or a ChatThread, reading columns by name.
 */
package me.sonar.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import me.sonar.android.database.ChatDatabaseHelper;
import me.sonar.android.model.ChatThread;
import me.sonar.android.model.SonarChat;

import roboguice.util.Ln;

public class ChatContentProvider extends ContentProvider {
    private static final String AUTHORITY = "me.sonar.android.contentprovider.ChatContentProvider";
    private static final String CHAT_BASE_PATH = "chat";
    public static final int CHATS = 100;
    public static final int CHAT_ID = 110;
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/chat";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/chat";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CHAT_BASE_PATH);
    /**
     * Maps the bare chat path to CHATS and chat followed by a numeric segment to CHAT_ID; any
     * other URI matches as NO_MATCH.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, CHAT_BASE_PATH, CHATS);
        sURIMatcher.addURI(AUTHORITY, CHAT_BASE_PATH + "/#", CHAT_ID);
    }

    private ChatDatabaseHelper mDB;

    @Override
    public boolean onCreate() {
        // query, delete, insert and update all read mDB, so they depend on this assignment having
        // happened.
        mDB = new ChatDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("chat");

        // Rows are narrowed only by selection and selectionArgs, with no GROUP BY or HAVING; a
        // trailing id in the URI does not restrict the result.
        Cursor cursor = queryBuilder.query(mDB.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request URI lets the notifyChange calls in delete, insert and update
        // reach this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Ln.d("Deleting");
        // A null selection removes every row, and observers of the URI are notified even when the
        // returned count is zero.
        int rowsAffected = mDB.getWritableDatabase().delete("chat", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsAffected;
    }

    @Override
    public String getType(Uri uri) {
        String contentType = null;
        // A URI that matches neither code falls through and the method returns null.
        switch (sURIMatcher.match(uri)) {
            case CHATS:
                contentType = CONTENT_TYPE;
                break;
            case CHAT_ID:
                contentType = CONTENT_ITEM_TYPE;
                break;
        }
        return contentType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Ln.d("Inserting ChatContent: " + values.getAsString("thread_id"));
        if (sURIMatcher.match(uri) == CHATS) {
            Uri retUri;
            // The database returns the new row id, or -1 when the insert fails.
            long id = mDB.getWritableDatabase().insert("chat", null, values);
            if (id != -1) {
                Uri.Builder builder = uri.buildUpon();
                // The returned URI ends in the thread_id value rather than the row id: with
                // thread_id 42 it is the request URI plus /42, and that URI is the one notified.
                builder.appendPath(values.getAsString("thread_id"));
                retUri = builder.build();
                getContext().getContentResolver().notifyChange(retUri, null);
            } else {
                // On failure nothing is notified and the result is the relative URI chat/-1.
                retUri = Uri.parse("chat" + "/" + id);
            }
            return retUri;
        } else {
            // Only the collection URI accepts inserts; a CHAT_ID or unmatched URI is rejected.
            throw new IllegalArgumentException("Invalid URI for insert");
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Ln.d("Updating ChatContent: " + values.getAsString("thread_id"));
        int rowsAffected = mDB.getWritableDatabase().update("chat", values, selection, selectionArgs);
        // Observers hear of a change only when a row changed.
        if (rowsAffected > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsAffected;
    }

    /**
     * Reads the cursor's current row, and every column must exist or getColumnIndexOrThrow throws.
     * timestamp is fetched as text and parsed, so a null or non-numeric value throws
     * NumberFormatException. outgoing is true only for the integer 1.
     */
    public static SonarChat rowToChat(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        String sonarId = cursor.getString(cursor.getColumnIndexOrThrow("sonar_id"));
        String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        String threadId = cursor.getString(cursor.getColumnIndexOrThrow("thread_id"));
        int state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
        long timestamp = Long.parseLong((cursor.getString(cursor.getColumnIndexOrThrow("timestamp"))));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        String picUrl = cursor.getString(cursor.getColumnIndexOrThrow("picture_url"));
        boolean outgoing = cursor.getInt(cursor.getColumnIndexOrThrow("outgoing")) == 1;

        return new SonarChat(outgoing, state, id, sonarId, content, timestamp, name, picUrl, threadId);
    }

    /**
     * Only sonar_id is looked up with the throwing variant. The other columns use getColumnIndex,
     * which returns -1 for a missing column instead of throwing. The content column becomes the
     * thread's last message, and timestamp is parsed from text as in rowToChat.
     */
    public static ChatThread rowToChatThread(Cursor cursor) {
        ChatThread chat = new ChatThread();

        chat.setSonarId(cursor.getString(cursor.getColumnIndexOrThrow("sonar_id")));
        chat.setName(cursor.getString(cursor.getColumnIndex("name")));
        chat.setPictureUrl(cursor.getString(cursor.getColumnIndex("picture_url")));
        chat.setLastMessage(cursor.getString(cursor.getColumnIndex("content")));
        chat.setTimestamp(Long.parseLong(cursor.getString(cursor.getColumnIndex("timestamp"))));
        chat.setThreadId(cursor.getString(cursor.getColumnIndex("thread_id")));

        return chat;
    }

}
