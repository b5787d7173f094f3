/*
 * Turns push ids into Android status-bar notifications, and can also open the chicklet screen for
 * a push. addNewBuildThread starts a background thread that fetches the notification model over
 * REST and loads its picture. It files the message into one of three groups (rec, a chat thread
 * per sender, or generic), then builds the notification with createNotification and posts it under
 * that group's id. Chat ids come from a counter that addNewChatMessage raises and
 * removeAllNotifications resets once no chat threads remain. The lists and caches live on this
 * singleton and are shared by every thread it starts.
 */
package me.sonar.android.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.widget.RemoteViews;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.sonar.android.R;
import me.sonar.android.activity.ChickletActivity;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.model.NotificationMessage;
import me.sonar.android.model.SonarChatUser;
import me.sonar.android.push.IntentReceiver;

import org.springframework.web.client.RestOperations;

import roboguice.inject.InjectResource;
import roboguice.util.Ln;

/**
 * One shared instance, so every build thread adds to the same message lists and the same chat id
 * counter.
 */
@Singleton
public class PushNotificationHelper {
    /**
     * Turns on the extra debug logging in removeAllNotifications, addNewChatMessage and the build
     * thread.
     */
    private static final boolean DEBUG = true;

    /**
     * All rec messages are grouped under this one notification id.
     */
    public static final int REC_ID = 1;
    /**
     * Generic messages use this id, and it is also the chat counter's start value, so the first
     * chat thread gets id 3.
     */
    public static final int DEFAULT_ID = 2;
    /**
     * LruCache counts each entry as size 1 unless sizeOf is overridden, so this caps the chat
     * message cache at 1048576 entries, not bytes.
     */
    private static final int cacheMaxSize = 1*1024*1024;

    @Inject
    RestOperations restTemplate;
    @Inject
    SonarURL sonarURL;
    @Inject
    UserCache userCache;
    /**
     * These headers are picked by getContentTitle: the plural and singular rec headers and their
     * generic counterparts.
     */
    @InjectResource(R.string.notification_header)           String notificationHeader;
    @InjectResource(R.string.notification_header_generic)   String notificationHeaderGeneric;
    @InjectResource(R.string.notification_header_singular)  String notificationHeaderSingular;
    @InjectResource(R.string.notification_header_singular_generic)  String notificationHeaderSingularGeneric;

    private Context context;
    /**
     * Last chat notification id handed out; it is incremented before each use.
     */
    private int notificationThreadsCount = DEFAULT_ID;

    /**
     * Rec messages pile up here until REC_ID is cleared, and the rec notification shows them all.
     */
    private List<NotificationMessage> unreadRecNotifications = new ArrayList<NotificationMessage>();
    private List<NotificationMessage> genericNotifications = new ArrayList<NotificationMessage>();
    /**
     * With the default entry size this holds up to 262144 sender-to-id mappings.
     */
    private LruCache<String, Integer> chatCache = new LruCache<String, Integer>(256*1024);    //<user sonar id, notif id>
    /**
     * Each chat notification id maps to that thread's message list, which createNotification
     * renders.
     */
    private LruCache<Integer, List<NotificationMessage>> chatMessagesListCache = new LruCache<Integer, List<NotificationMessage>>(cacheMaxSize);

    @Inject
    public PushNotificationHelper(Context context){
        this.notificationThreadsCount = DEFAULT_ID;
        this.context = context;
    }

    /**
     * The notifId and userSonarId arguments match the extras that the delete intent carries.
     * REC_ID and DEFAULT_ID empty their group's list, and any other id is treated as a chat
     * thread.
     */
    public synchronized void removeAllNotifications(int notifId, String userSonarId){
        if(notifId == REC_ID){
            Ln.i("Clearing all rec notifications");
            unreadRecNotifications.clear();
        }else if(notifId == DEFAULT_ID){
            //clearing generic notifications
            genericNotifications.clear();
        }else{
            if (DEBUG) Ln.d("Removing " + notifId + " and " + userSonarId);

            chatMessagesListCache.remove(notifId);
            // LruCache rejects null keys, so the sender mapping is removed only when an id was
            // given.
            if(userSonarId != null)
                chatCache.remove(userSonarId);
            if (DEBUG) Ln.i("Num of chats left: " + chatCache.size());
            // For example, if ids 3 and 4 were handed out and both are cleared, the next new chat
            // gets id 3 again.
            if(chatCache.size() == 0) {
                Ln.i("Clearing all chat caches");
                //reset notif threads count
                this.notificationThreadsCount = DEFAULT_ID;
            }
        }
    }

    /**
     * A sender with no mapping gets the next id and a new one-item list. A known sender's message
     * is appended to its existing list.
     */
    public synchronized void addNewChatMessage(String userSonarId, NotificationMessage message) {
        Integer threadId = chatCache.get(userSonarId);
        if (DEBUG) Ln.d("Adding message \"" + message + "\" to : " +
                threadId + " -- " + notificationThreadsCount);

        if(threadId == null) {
            //new thread
            this.notificationThreadsCount++;
            chatCache.put(userSonarId, this.notificationThreadsCount);

            List<NotificationMessage> chats = new ArrayList<NotificationMessage>();
            chats.add(message);
            chatMessagesListCache.put(this.notificationThreadsCount, chats);
        }else{
            // Putting the list back moves the entry to most recently used in the cache.
            List<NotificationMessage> chats = chatMessagesListCache.get(threadId);
            chats.add(message);
            chatMessagesListCache.put(threadId, chats);
        }
    }

    /**
     * Unboxes the id mapped to the sender; the build thread calls it right after addNewChatMessage
     * has created that mapping.
     */
    public synchronized int getNotificationId(String userSonarId){
        return chatCache.get(userSonarId);
    }

    /**
     * Returns the cached list itself, so the sort in createNotification reorders the stored
     * messages too.
     */
    public synchronized List<NotificationMessage> getChatMessages(int notifId){
        return chatMessagesListCache.get(notifId);
    }

    /**
     * The fetch and image download do network I/O, so they run on their own thread.
     */
    public synchronized void addNewBuildThread(String id){
        new BuildNotificationThread(id).start();
    }

    public void addNewChickletThread(String id){
        new startChickletThread(id).start();
    }

    /**
     * Fetches the push's notification model, caches its user, then opens ChickletActivity for that
     * person.
     */
    class startChickletThread extends Thread{
        private String mId;
        private startChickletThread(String id){
            this.mId = id;
        }

        public void run(){
            Ln.i("Launching Chicklet: " + mId);
            if(mId != null){
                //retrieve the message
                me.sonar.android.model.Notification not = null;
                // A failed fetch is only logged and the thread ends without launching anything.
                try {
                    not = restTemplate.getForObject(sonarURL.getPushNotificationURL(mId),
                            me.sonar.android.model.Notification.class);
                } catch (Exception e) {
                    Ln.d(e);
                    return;
                }
                Ln.i("Notification retrieved: " + not);

                //launch the chicklet with the user hash
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClass(context, ChickletActivity.class);
                i.putExtra(ExtraKeysHelper.KEY_USER_HASH, not.getPersonId());

                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a
                // context that is not an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                //caching the user
                userCache.clearAndPut(not.getPersonId(), not.getUser());
                // Started only after the user is cached, so the activity can find it.
                context.startActivity(i);
            }
        }
    }

    class BuildNotificationThread extends Thread {
        private String id;
        private BuildNotificationThread(String id){
            this.id = id;
        }

        /**
         * Fetches the model and loads the picture, then files the message into its group. It
         * builds the notification, adds the dismiss intent and posts it.
         */
        public void run(){
            Ln.i("Building notification: " + id);
            if(id != null){
                NotificationManager mNotificationManager =
                        (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);

                //retrieve the message
                me.sonar.android.model.Notification not;
                try {
                    not = restTemplate.getForObject(sonarURL.getPushNotificationURL(id),
                            me.sonar.android.model.Notification.class);
                } catch (Exception e) {
                    // If the fetch fails, no notification is posted.
                    Ln.e(e, "error building pushnotification");
                    return;
                }

                // b stays null if the download fails or the data cannot be decoded.
                // createNotification then sets no large icon, and createRemoteView picks the
                // layout without an image.
                Bitmap b = null;
                try {
                    b = loadImage(not.getPictureUrl());
                    if(DEBUG && b != null)
                        Ln.d("Pic: " + b.getHeight() + " " + b.getWidth());
                } catch (IOException e) {
                    Ln.i("picture retrieval failed");
                }

                //construct intent, build notification and send intent
                Notification notification = new Notification();
                // Stays DEFAULT_ID for generic pushes; rec switches it to REC_ID and chat to the
                // sender's thread id.
                int notId2Use = DEFAULT_ID;
                if(not.getType().equals("rec")){
                    unreadRecNotifications.add(new NotificationMessage(not.getMessage(), not.getTimestamp()));
                    notId2Use = REC_ID;

                    // The request code is the notification id, and FLAG_UPDATE_CURRENT makes the
                    // newest push id replace the extras of the group's pending intent.
                    PendingIntent intent =
                            PendingIntent.getBroadcast(
                                    context,
                                    notId2Use,
                                    new Intent(context, IntentReceiver.class)
                                            .setAction(IntentReceiver.ACTION_LAUNCH_CHICKLET)
                                            .putExtra(IntentReceiver.EXTRA_ID, id),
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                    notification = createNotification(context, not, b, unreadRecNotifications, intent);
                }else if (not.getType().equals("chat")) {
                    //initialize chat notification
                    addNewChatMessage(not.getSonarId(), new NotificationMessage(not.getMessage(), not.getTimestamp()));
                    // Looked up after the add, so a first message from a sender already has its
                    // new id here.
                    notId2Use = getNotificationId(not.getSonarId());
                    List<NotificationMessage> chatMessages = getChatMessages(notId2Use);

                    //initialize chat notification intent
                    SonarChatUser cu = new SonarChatUser(not.getSonarId(), not.getName(), not.getPictureUrl(), "");
                    if(DEBUG)
                        Ln.d("User put: " + cu);
                    PendingIntent intent =
                            PendingIntent.getBroadcast(
                                    context,
                                    notId2Use,
                                    new Intent(context, IntentReceiver.class)
                                            .setAction(IntentReceiver.ACTION_LAUNCH_CHAT)
                                            .putExtra(ExtraKeysHelper.KEY_SONAR_CHAT_USER, cu)
                                            .putExtra("notification_id", notId2Use),
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                    notification = createNotification(context, not, b, chatMessages, intent);
                    // Set after createNotification returns, which overrides the plain message
                    // ticker it set so the ticker also shows the sender's name.
                    notification.tickerText = not.getName() + ": " + not.getMessage();
                    notification.contentIntent = intent;
                } else {
                    //generic notification
                    genericNotifications.add(new NotificationMessage(not.getMessage(), not.getTimestamp()));

                    PendingIntent intent =
                            PendingIntent.getBroadcast(
                                    context,
                                    notId2Use,
                                    new Intent(context, IntentReceiver.class)
                                            .setAction(IntentReceiver.ACTION_LAUNCH_DEFAULT)
                                            .putExtra(IntentReceiver.EXTRA_ID, id),
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                    notification = createNotification(context, not, b, genericNotifications, intent);
                }

                // Auto-cancel removes the notification when it is tapped; DEFAULT_ALL adds the
                // default sound, vibration and lights.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_ALL;

                // One request code per notification, so each keeps its own extras.
                notification.deleteIntent =
                        PendingIntent.getBroadcast(
                                context,
                                notId2Use,
                                new Intent(context, IntentReceiver.class)
                                        .setAction(IntentReceiver.ACTION_CLEAR)
                                        .putExtra("notification_id", notId2Use)
                                        .putExtra("user_sonar_id", not.getSonarId()),
                                PendingIntent.FLAG_UPDATE_CURRENT);
                // Posting again under the same id replaces the group's earlier notification, so
                // each group stays one entry that lists all its messages.
                mNotificationManager.notify(notId2Use, notification);
            }
        }
    }

    /**
     * Opens the URL and decodes the image. If decoding runs out of memory, it calls System.gc and
     * decodes once more from a new connection.
     */
    private Bitmap loadImage(String urlStr) throws IOException {
        Ln.i(urlStr);
        URL url = new URL(urlStr);
        URLConnection conn = url.openConnection();
        InputStream connStream = conn.getInputStream();
        Bitmap bi;
        try {
            try{
                bi = BitmapFactory.decodeStream(connStream);
            }catch(OutOfMemoryError e){
                //free memory and try decoding once more, from a new stream as the first is spent
                System.gc();
                connStream.close();
                connStream = url.openConnection().getInputStream();
                bi = BitmapFactory.decodeStream(connStream);
                Ln.d(e);
            }
        }finally{
            // Closes whichever stream is current, either the first one or the retry's.
            connStream.close();
        }
        return bi;
    }

    /**
     * Builds the notification from the message count. On Jelly Bean and later it uses inbox style
     * for several messages and big-text style for one; older releases get a custom RemoteViews
     * layout.
     */
    public Notification createNotification(Context context, me.sonar.android.model.Notification notif, Bitmap bitmap,
                                           List<NotificationMessage> messages, PendingIntent intent){
        int numMessages = messages.size();
        String contentTitle = getContentTitle(numMessages, notif);
        String contentText = notif.getMessage();
        if(notif.getType().equals("chat"))
            contentText = notif.getName() + ": " + notif.getMessage();

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //Jellybean
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.ic_statusbar)
                    .setLargeIcon(bitmap)
                    .setAutoCancel(true)
                    .setContentIntent(intent);
            // Several messages are shown as separate lines in inbox style.
            if(messages.size() > 1) {
                Notification.InboxStyle inboxStyle = new Notification.InboxStyle(builder);
                // Rec messages are sorted with ReverseTimestampComparator and others by their
                // natural order, in place on the caller's list.
                if(notif.getType().equals("rec"))
                    Collections.sort(messages, NotificationMessage.ReverseTimestampComparator);
                else
                    Collections.sort(messages);

                // Shows at most seven lines. For example, ten messages give seven lines and the
                // summary "+3 more".
                for (int i = 0; i < numMessages && i < 7; i++) {
                    NotificationMessage line = messages.get(i);
                    inboxStyle.addLine(line.getMessage());
                }
                if(numMessages > 7)
                    inboxStyle.setSummaryText("+" + (numMessages - 7) + " more");
                // For rec, the content intent is then swapped for an inbox launch with request
                // code 0, so tapping a grouped rec opens the inbox.
                notification = inboxStyle.build();

                //content intent opens the inbox for rec notifications
                if(notif.getType().equals("rec"))
                    notification.contentIntent = PendingIntent.getBroadcast(
                                            context, 0,
                                            new Intent(context, IntentReceiver.class)
                                                .setAction(IntentReceiver.ACTION_LAUNCH_INBOX),
                                            PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                // A single message shows the sender's name as the expanded title and the full
                // message as big text.
                Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(builder);
                bigTextStyle.setBigContentTitle(notif.getName())
                        .bigText(notif.getMessage());
                notification = bigTextStyle.build();
                notification.contentIntent = intent;
            }
        }else{
            // Before Jelly Bean, this legacy constructor with a custom content view is used.
            notification = new Notification(R.drawable.ic_statusbar, notif.getMessage(), System.currentTimeMillis());
            notification.contentIntent = intent;
            notification.contentView = createRemoteView(context, notif, bitmap, messages);
        }
        // The ticker is the bare message; the chat branch replaces it after this returns.
        notification.tickerText = notif.getMessage();
        return notification;
    }

    /**
     * Picks the layout by whether a bitmap was loaded. Without one, it shows the status bar icon
     * in the image slot.
     */
    private RemoteViews createRemoteView(Context context, me.sonar.android.model.Notification notif, Bitmap bitmap, List<NotificationMessage> messages){
        RemoteViews contentView;
        if(bitmap != null) {
            contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
            contentView.setImageViewBitmap(R.id.notification_icon, bitmap);
        }else{
            contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout_img_null);
            contentView.setImageViewResource(R.id.notification_icon, R.drawable.ic_statusbar);
        }
        int numMessages = messages.size();
        String contentTitle = getContentTitle(numMessages, notif);
        contentView.setTextViewText(R.id.notification_subject, contentTitle);
        contentView.setTextViewText(R.id.notification_message, notif.getMessage());

        // Shows the time the view was built, not the message's own timestamp.
        SimpleDateFormat df = new SimpleDateFormat("h:mm a");
        contentView.setTextViewText(R.id.notification_timestamp, df.format(System.currentTimeMillis()));
        return contentView;
    }

    /**
     * One message gets a singular header, any other count gets the count plus a plural header. For
     * example, 3 rec messages give "3 " plus the rec plural header, and 0 gives "0 " plus the
     * plural header.
     */
    private String getContentTitle(int numMessages, me.sonar.android.model.Notification notif){
        String contentTitle = notificationHeaderSingularGeneric;
        if(numMessages != 1)
            contentTitle = numMessages + " " + notificationHeaderGeneric;

        if(notif.getType().equals("rec")) {
            contentTitle = notificationHeaderSingular;
            if(numMessages != 1)
                contentTitle = numMessages + " " + notificationHeader;
        }
        return contentTitle;
    }
}
