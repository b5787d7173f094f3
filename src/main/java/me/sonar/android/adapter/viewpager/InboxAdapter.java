/*
 * Builds the two pages of an inbox pager from one list of rows per tab, and handles row clicks: a
 * chat thread opens a chat, a notification opens the sender's profile, and a button deletes all
 * chats and fires a DELETE event. setList must supply the data before pages are instantiated,
 * since populateView reads tabs directly. layout keeps the row container of the page built last,
 * and replaceView and release act only on that page.
 */
package me.sonar.android.adapter.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;

import java.util.List;

import me.sonar.android.R;
import me.sonar.android.adapter.list.ListObject;
import me.sonar.android.adapter.list.ListViewType;
import me.sonar.android.async.event.BasicEvent;
import me.sonar.android.async.event.EventType;
import me.sonar.android.model.ChatThread;
import me.sonar.android.model.Notification;
import me.sonar.android.model.SonarChatUser;
import me.sonar.android.model.User;
import me.sonar.android.utility.ActivityStarter;
import me.sonar.android.utility.ChatHelper;
import me.sonar.android.utility.SonarActivityHelper;
import me.sonar.android.utility.UserCache;

import roboguice.event.EventManager;
import roboguice.util.Ln;

public class InboxAdapter extends PagerAdapter
{
    /**
     * Fixed page count; a non-empty tabs list needs at least this many inner lists.
     */
    private static final int NUM_TABS = 2;

    private List<List<ListObject>> tabs;
    /**
     * Overwritten by each instantiateItem, so it refers to the page created most recently.
     */
    private ViewGroup layout;

    @Inject Context context; 

    @Inject ActivityStarter activityStarter;
    @Inject LayoutInflater layoutInflater;

    @Inject EventManager eventManager;
    @Inject UserCache userCache;

    public void setList(List<List<ListObject>> tabs)
    {
        this.tabs = tabs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return NUM_TABS;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Ln.d("Creating view @ " + position);
        // Inflated unattached and added to the container after its rows are filled in.
        View view = layoutInflater.inflate(getResourceId(), container, false);
        layout = (ViewGroup) view.findViewById(R.id.linear_layout);
        populateView(position, layout);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        Ln.d("Destroying view @ " + position);
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    public int getResourceId()
    {
        return R.layout.scrollview;
    }

    /**
     * position indexes rows inside the last instantiated page; the replacement row gets the same
     * click listener as rows from populateView.
     */
    public void replaceView(int position, ListObject objectToInsert) {
        layout.removeViewAt(position);
        View row = layoutInflater.inflate(objectToInsert.getResourceId(), layout, false);
        objectToInsert.populate(row);
        row.setTag(objectToInsert);
        row.setOnClickListener(onClickListener);
        layout.addView(row, position);
    }

    // Helper Methods

    private void populateView(int position, ViewGroup view)
    {
        Ln.d("Populating view @ " + position);
        // An empty tabs list or an empty tab leaves the page with no rows.
        if (!tabs.isEmpty()) {
            List<ListObject> tab = tabs.get(position);
            if (!tab.isEmpty()) {
                Ln.d("# Items: " + tab.size());
                for (ListObject o : tab) {
                    View row = layoutInflater.inflate(o.getResourceId(), view, false);
                    o.populate(row);
                    row.setTag(o);
                    row.setOnClickListener(onClickListener);

                    view.addView(row);
                }
            }
        }
    }

    // Event Handlers

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the ListObject set when the row was built; a missing tag is only logged.
            ListObject object = (ListObject) v.getTag();
            if (object == null)
                Ln.d("error");
            else {
                Ln.d("item clicked");
                if (object.getType() == ListViewType.CHATTHREAD) {
                    ChatThread chatThread = (ChatThread) object.getModel();
                    activityStarter.startChatActivity(new SonarChatUser(chatThread.getSonarId(), chatThread.getName(), chatThread.getPictureUrl(), ""));
                } else if (object.getType() == ListViewType.NOTIFICATION) {
                    Notification notification = (Notification) object.getModel();
                    User user = notification.getUser();

                    // The user is cached under its person id before the profile activity is
                    // started with that id.
                    userCache.clearAndPut(user.getPersonId(), user);

                    activityStarter.startChickletActivity(user.getPersonId());
                } else if (object.getType() == ListViewType.BUTTON) {
                    // The DELETE event is fired only after the deletion call has returned.
                    ChatHelper.deleteAllChats(context);
                    eventManager.fire(new BasicEvent(EventType.DELETE));
                }
            }
        }
    };

    /**
     * Clears the caller's list passed to setList and unbinds drawables of the last built page
     * only.
     */
    public void release()
    {
        if (tabs != null)
            tabs.clear();
        SonarActivityHelper.unbindDrawables(layout);
    }
}
