/*
 * Stores chat messages through the chat content provider and reads them back. updateChat writes
 * one message keyed by its unique id, and getChatQueryCursor lists one thread's messages.
 * checkForFailedChat hands every failed message to the XMPP helper to be queued for sending again.
 * The thread id from generateThreadId is the value that groups the messages of one conversation.
 */
package me.sonar.android.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import me.sonar.android.connection.XmppHelper;
import me.sonar.android.contentprovider.ChatContentProvider;
import me.sonar.android.model.ChatLocalPersistenceState;
import me.sonar.android.model.SonarChat;

import roboguice.util.Ln;

public class ChatHelper {
    /**
     * These are the values kept in the state column, and checkForFailedChat selects on
     * STATE_FAILED.
     */
    public static final int STATE_PENDING = 1;
    public static final int STATE_DELIVERED = 2;
    public static final int STATE_FAILED = 3;

    public static String generateThreadId(String sonarId1, String sonarId2) {
        String threadId;
        // Generate ThreadId
        if (sonarId1.compareTo(sonarId2) < 0) {
            threadId = "v1:" + sonarId1 + ":" + sonarId2;
        } else {
            threadId = "v1:" + sonarId2 + ":" + sonarId1;
        }
        return threadId;
    }

    public static ChatLocalPersistenceState updateChat(Context context, SonarChat sonarChat) {
        Ln.d("update chat: " + sonarChat);
        ContentValues values = new ContentValues();

        values.put("_id", sonarChat.getUniqueId());
        values.put("sonar_id", sonarChat.getSonarId());
        values.put("content", sonarChat.getContent());
        values.put("outgoing", sonarChat.getOutgoing());
        values.put("thread_id", sonarChat.getThreadId());
        values.put("timestamp", sonarChat.getTimestampString());
        values.put("name", sonarChat.getName());
        values.put("picture_url", sonarChat.getPicUrl());
        values.put("state", sonarChat.getState());

        String where = "_id = ?";
        String[] whereArgs = new String[] { String.valueOf(sonarChat.getUniqueId()) };

        ChatLocalPersistenceState persistenceState;

        // Update is tried first. If no row matched the _id, the same values are inserted as a new
        // row and INSERTED is reported.
        if (context.getContentResolver().update(ChatContentProvider.CONTENT_URI, values, where, whereArgs) < 1) {
            Uri insertedMessageURI = context.getContentResolver().insert(ChatContentProvider.CONTENT_URI, values);
            Ln.d("inserting new message: " + insertedMessageURI);
            persistenceState = ChatLocalPersistenceState.INSERTED;
        } else {
            Ln.d("updated a message");
            persistenceState = ChatLocalPersistenceState.UPDATED;
        }

        return persistenceState;
    }

    public static Cursor getChatQueryCursor(Context applicationContext, String threadId) {
        String where = "thread_id=?";
        String[] whereArgs = new String[] { String.valueOf(threadId) };
        // Ascending on the timestamp column, which updateChat fills from getTimestampString.
        String sortOrder = " timestamp asc";

        return applicationContext.getContentResolver().query(
                ChatContentProvider.CONTENT_URI,
                null,
                where,
                whereArgs,
                sortOrder);
    }

    public static void deleteAllChats(Context context) {
        Ln.d("Deleting all messages");
        // A null selection deletes every row at this URI.
        context.getContentResolver().delete(ChatContentProvider.CONTENT_URI, null, null);
    }

    public static void checkForFailedChat(Context context, XmppHelper xmppHelper) {
        Ln.d("Checking for failed chats");

        String where = "state=" + ChatHelper.STATE_FAILED;
        Cursor cursor = context.getContentResolver().query(
                ChatContentProvider.CONTENT_URI,
                null,
                where,
                null,
                null); //No need to specify sort order
        if (cursor != null) {
            // On an empty result isAfterLast is already true, so no chat is read or queued.
            cursor.moveToFirst();

            List<SonarChat> failedChats = new ArrayList<SonarChat>();

            // All rows are read into the list before any is queued, so queueing does not run while
            // the cursor is being walked.
            while (!cursor.isAfterLast()) {
                SonarChat chat = ChatContentProvider.rowToChat(cursor);
                failedChats.add(chat);
                cursor.moveToNext();
            }

            for (SonarChat chat : failedChats) {
                xmppHelper.queueNewOutgoingChat(chat);
            }
            cursor.close();
        }
    }
}
