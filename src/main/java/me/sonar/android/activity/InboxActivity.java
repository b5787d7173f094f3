/*
 * Shows an inbox with two ViewPager tabs: chat threads read from the local chat content provider,
 * and notifications fetched over REST. Tab clicks and swipes both end in onPageSelected, which
 * records tabPosition, reloads that tab's data and moves the tab highlight. Each loader refills
 * messageList or activityList, and refreshView then rebuilds the shared tabs list and reattaches
 * the adapter. Notification results arrive later as an observed RestEvent, matched by
 * notificationIdentifier. Delete events and returning to the screen both reload the messages.
 */
package me.sonar.android.activity;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sonar.android.R;
import me.sonar.android.adapter.list.ChatThreadObject;
import me.sonar.android.adapter.list.ListObject;
import me.sonar.android.adapter.list.NotificationObject;
import me.sonar.android.adapter.list.TextObject;
import me.sonar.android.adapter.viewpager.InboxAdapter;
import me.sonar.android.async.AsyncGet;
import me.sonar.android.async.AsyncXmpp;
import me.sonar.android.async.event.BasicEvent;
import me.sonar.android.async.event.EventType;
import me.sonar.android.async.event.RestEvent;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.contentprovider.ChatContentProvider;
import me.sonar.android.model.ChatThread;
import me.sonar.android.model.Notification;
import me.sonar.android.utility.ExtraKeysHelper;
import me.sonar.android.utility.SonarActivityHelper;

import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

@ContentView(R.layout.activity_inbox)
public class InboxActivity extends TemplateActivity {

    private static final int NUM_TABS = 2;
    /**
     * Passed to AsyncGet with the request and compared in onRestEvent to pick out the notification
     * response.
     */
    private static final String notificationIdentifier = "NOTIFICATION_ID";
    /**
     * TAB_MESSAGE and TAB_ACTIVITY are both ViewPager page indices and indices into tabs, so every
     * place that fills tabs must add messageList first and activityList second.
     */
    private static final int TAB_MESSAGE = 0;
    private static final int TAB_ACTIVITY = 1;
    private static final String ACTIVITIES = "activities";

    /**
     * Rows for the message tab: chat thread objects with a divider between each pair, or a single
     * help text when there are none.
     */
    private List<ListObject> messageList;
    /**
     * Same row layout for notifications; onPageSelected treats an empty list as "not loaded yet",
     * so an error or help text here stops refetching on later swipes.
     */
    private List<ListObject> activityList;
    private List<List<ListObject>> tabs;
    /**
     * Index of the tab whose data update() reloads and which refreshView restores after
     * reattaching the adapter.
     */
    private int tabPosition;

    /**
     * The pending notification request; only updateNotifications assigns it, and it is never reset
     * to null.
     */
    private AsyncGet task;

    @Inject
    InboxAdapter inboxAdapter;

    @Inject
    SonarActivityHelper helper;

    @Inject
    SonarURL sonarURL;

    @InjectView (R.id.activity_inbox)
    LinearLayout mainLayout;

    @InjectResource (R.string.error_message)
    String errorString;

    @InjectResource(R.string.inbox_activity_help)
    String activityHelp;

    @InjectResource(R.string.inbox_message_help)
    String messageHelp;

    @InjectResource(R.string.inbox_message_delete)
    String deleteAllString;

    /**
     * When the extra is absent the int keeps its default of 0, so the message tab opens.
     */
    @InjectExtra(value = ExtraKeysHelper.KEY_INIT_TAB, optional = true)
    int initTab;

    @InjectView(R.id.inbox_viewpager)
    ViewPager viewPager;

    @InjectView(R.id.tab_message_below)
    View messageBelowView;

    @InjectView(R.id.tab_activity_below)
    View activityBelowView;

    @InjectView(R.id.tab_message_text)
    TextView messageText;

    @InjectView(R.id.tab_activity_text)
    TextView activityText;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper.setMainLayout(mainLayout);

        overridePendingTransition(R.anim.slide_left, R.anim.no_anim);
        getSupportActionBar().setTitle(R.string.title_inbox);

        messageList = new ArrayList<ListObject>();
        activityList = new ArrayList<ListObject>();

        helper.setIsNotificationActivity(true);

        messageText.setText(messageText.getText().toString().toUpperCase());
        activityText.setText(activityText.getText().toString().toUpperCase());

        messageText.setOnClickListener(onClickListener);
        activityText.setOnClickListener(onClickListener);

        // The highlight is set directly here because the page listener may not report the starting
        // page.
        messageText.setSelected(initTab == TAB_MESSAGE);
        messageBelowView.setVisibility(initTab == TAB_MESSAGE ? View.VISIBLE : View.GONE);
        activityText.setSelected(initTab == TAB_ACTIVITY);
        activityBelowView.setVisibility(initTab == TAB_ACTIVITY ? View.VISIBLE : View.GONE);

        // Registered before setCurrentItem, so opening on the activity tab can already start a
        // notification request; update() below cancels that task before starting its own.
        viewPager.setOnPageChangeListener(tabChanger);

        tabs = new ArrayList<List<ListObject>>(NUM_TABS);

        tabPosition = initTab;

        tabs.clear();
        // Message list first, so index 0 matches TAB_MESSAGE.
        tabs.add(messageList);
        tabs.add(activityList);

        inboxAdapter.setList(tabs);
        viewPager.setAdapter(inboxAdapter);
        viewPager.setCurrentItem(tabPosition);

        // Loads only the tab shown at start; the other tab loads when selected.
        update();

        AsyncXmpp asyncXmpp = new AsyncXmpp(getApplicationContext());
        asyncXmpp.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Exit animation paired with the slide_left entry set in onCreate.
        overridePendingTransition(0, R.anim.slide_right);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cancelled task stays in the field, so a later update() calls cancel on it again.
        if (task != null) task.cancel(true);
        stopRefreshAnimation();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Reloads messages whatever tab is showing; notifications are not refetched here.
        updateMessages();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Ln.d("Configuration changed");
        refreshItem.setVisible(false);

        if (menu != null) {
            menu.clear();
        }

        // Rebuilds the menu from menu_no_inbox and then sets up the refresh item again.
        getSupportMenuInflater().inflate(R.menu.menu_no_inbox, menu);

        initializeRefreshItem();
    }

    /**
     * loadInBackground runs the query directly on the calling thread, so the cursor is complete
     * before the list is rebuilt.
     */
    private void updateMessages() {
        Ln.d("Updating messages");

        startRefreshAnimation();

        final String[] projection = new String[] {
                "_id",
                "sonar_id",
                "thread_id",
                "name",
                "picture_url",
                "content",
                "timestamp",
        };

        // Ascending timestamps matter: the map below overwrites older rows, keeping the newest per
        // thread. Example: rows A@1, B@2, A@3 leave A→row at 3 and B→row at 2.
        CursorLoader loader = new CursorLoader(getApplicationContext(), ChatContentProvider.CONTENT_URI, projection, null, null, "timestamp ASC");
        Cursor cursor = loader.loadInBackground();


        // Cleared before the null check, so a null cursor leaves the empty list and the help text
        // is shown.
        messageList.clear();
        if (cursor != null) {
            //make chat thread objects here
            List<ChatThread> chatThreadList = new ArrayList<ChatThread>();
            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    chatThreadList.add(ChatContentProvider.rowToChatThread(cursor));
                }
            } finally {
                // Closed in finally so the cursor is released even if a row fails to convert.
                cursor.close();
            }

            if (!chatThreadList.isEmpty()) {
                List<ChatThread> chatList = new ArrayList<ChatThread>();
                // keep only the last row of each thread
                Map<String, ChatThread> uniqueList = new HashMap<String, ChatThread>();
                for (ChatThread chat : chatThreadList) {
                    uniqueList.put(chat.getThreadId(), chat);
                }
                if (!uniqueList.isEmpty()) {
                    chatList.addAll(uniqueList.values());
                    uniqueList.clear();
                }

                // HashMap values come out in no fixed order, so the list is put in ChatThread's
                // own compareTo order.
                Collections.sort(chatList);

                for (ChatThread chatThread : chatList) {
                    ChatThreadObject chatThreadObject = helper.provideChatThreadObject();
                    chatThreadObject.setModel(chatThread);

                    messageList.add(chatThreadObject);
                    messageList.add(helper.provideDividerObject());
                }
            }
        }

        if (messageList.isEmpty()) {
            TextObject textObject = helper.provideTextObject();
            textObject.setModel(messageHelp);
            messageList.add(textObject);
        } else {
            // Each thread is followed by a divider, so the last row is always a divider and is
            // dropped. Example: two threads give T,D,T,D, which becomes T,D,T.
            messageList.remove(messageList.size() - 1);
        }

        refreshView();

        analyticsHelper.pageLoaded("messages");
    }

    private void updateNotifications() {
        Ln.d("Updating notifications");

        startRefreshAnimation();

        // The result is handled in onRestEvent under notificationIdentifier; activity data is
        // never read from a local store.
        task = new AsyncGet<Notification[]>(this, sonarURL.getNotificationsURL(ACTIVITIES, true), Notification[].class, notificationIdentifier);
        task.execute();
    }

    /**
     * Receives every RestEvent posted through RoboGuice, whatever request it belongs to.
     */
    private void onRestEvent(@Observes RestEvent restEvent) {
        Ln.d("rest event received");

        String identifier = restEvent.getIdentifier();
        Object object = restEvent.getResult();

        if (object instanceof Exception) {
            // An error text is added only when nothing is loaded, so earlier notifications stay
            // visible after a failed refresh.
            if (activityList.isEmpty()) {
                TextObject textObject = helper.provideTextObject();
                textObject.setModel(errorString);
                activityList.add(textObject);
            }

            refreshView();
            stopRefreshAnimation();

            helper.showError();
        } else {
            // Results under other identifiers are not shown but still reach the analytics call
            // below.
            if (identifier.equals(notificationIdentifier)) {
                // Cleared only once a real result arrives, so a failure never wipes the old list.
                activityList.clear();
                stopRefreshAnimation();

                Notification[] notificationsList = (Notification[]) object;

                for (Notification notification : notificationsList) {
                    NotificationObject notificationObject = helper.provideNotificationObject();
                    notificationObject.setModel(notification);

                    activityList.add(notificationObject);
                    activityList.add(helper.provideDividerObject());
                }

                if (activityList.isEmpty()) {
                    TextObject textObject = helper.provideTextObject();
                    textObject.setModel(activityHelp);
                    activityList.add(textObject);
                } else {
                    // Drops the trailing divider, as in updateMessages.
                    activityList.remove(activityList.size() -1);
                }

                refreshView();
            }

            // Logged for every non-error result, including ones with other identifiers.
            analyticsHelper.pageLoaded("activity");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the flag set in onCreate.
        helper.setIsNotificationActivity(false);
        helper.dismissError();

        messageText.setOnClickListener(null);
        activityText.setOnClickListener(null);

        SonarActivityHelper.unbindDrawables(mainLayout);

        // Only the outer list is cleared; messageList and activityList keep their rows.
        tabs.clear();

        inboxAdapter.release();

        SonarActivityHelper.unbindDrawables(messageText);
        SonarActivityHelper.unbindDrawables(messageBelowView);
        SonarActivityHelper.unbindDrawables(activityText);
        SonarActivityHelper.unbindDrawables(activityBelowView);

        // The listener and adapter are detached last, after the adapter has been released.
        viewPager.removeAllViews();
        viewPager.setOnPageChangeListener(null);
        viewPager.setAdapter(null);
    }

    /**
     * Cancels any pending notification request first, so a late result from it cannot overwrite
     * the tab being loaded.
     */
    @Override
    protected void update() {
        super.update();

        if (task != null) {
            task.cancel(true);
        }

        if (tabPosition == TAB_MESSAGE) {
            updateMessages();
        } else if (tabPosition == TAB_ACTIVITY) {
            updateNotifications();
        }
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Data loading and highlighting happen in onPageSelected, which the pager calls after
            // setCurrentItem.
            stopRefreshAnimation();

            if (view == messageText) {
                viewPager.setCurrentItem(TAB_MESSAGE);
            } else if (view == activityText) {
                viewPager.setCurrentItem(TAB_ACTIVITY);
            }
        }
    };

    private final ViewPager.OnPageChangeListener tabChanger = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Ln.d("PageSelected: " + position);

            tabPosition = position;

            stopRefreshAnimation();

            boolean isSelectedMessage = (position == TAB_MESSAGE);
            boolean isSelectedActivity = (position == TAB_ACTIVITY);

            if (isSelectedMessage) {
                // Messages reload on every selection, but notifications load only while
                // activityList is empty.
                updateMessages();
            } else if (isSelectedActivity) {
                if (activityList.isEmpty())
                    updateNotifications();
            }


            // Same highlight logic as onCreate, now driven by the selected page.
            messageText.setSelected(isSelectedMessage);
            messageBelowView.setVisibility(isSelectedMessage ? View.VISIBLE : View.GONE);
            activityText.setSelected(isSelectedActivity);
            activityBelowView.setVisibility(isSelectedActivity ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private void refreshView() {
        Ln.d("# Message Items: " + messageList.size());
        Ln.d("# Activity Items: " + activityList.size());

        // Both loaders end here, so the refresh animation stops whichever tab finished.
        stopRefreshAnimation();

        tabs.clear();
        tabs.add(messageList);
        tabs.add(activityList);

        inboxAdapter.setList(tabs);
        // Reattaching the adapter makes the pager build its pages from the new lists, and because
        // a new adapter can return the pager to its first page, the saved tab is selected again.
        viewPager.setAdapter(inboxAdapter);

        viewPager.setCurrentItem(tabPosition);
    }

    private void onBasicEvent(@Observes BasicEvent basicEvent) {
        EventType eventType = basicEvent.getType();
        // Only DELETE events matter, and they cause a full message reload; every other type is
        // ignored.
        if (eventType == EventType.DELETE) {
            Ln.d("delete event received");
            updateMessages();
        }
    }
}
