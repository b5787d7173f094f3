/*
 * Base class for the app's screens: it sets up the action bar, chooses an options menu by the
 * concrete subclass and handles the shared menu actions. It also runs the spinning refresh icon.
 * startRefreshAnimation sets isRefreshing and posts to a Handler that restarts the rotation every
 * 2000 ms until stopRefreshAnimation clears the flag. onStart and onStop switch the XMPP
 * reconnection alarm and EasyTracker activity tracking on and off. onDestroy drops the refresh
 * view, the animation and the loading dialog.
 */
package me.sonar.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;

import me.sonar.android.R;
import me.sonar.android.connection.XmppHelper;
import me.sonar.android.utility.ActivityStarter;
import me.sonar.android.utility.AnalyticsHelper;
import me.sonar.android.utility.PreferencesHelper;

import roboguice.activity.event.OnStartEvent;
import roboguice.activity.event.OnStopEvent;
import roboguice.inject.InjectResource;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

public abstract class TemplateActivity extends RoboSherlockActivity {
    /**
     * The concrete subclass, set in onCreate; the action bar and menu choices compare against it.
     */
    private Class clazz;

    protected boolean isRefreshing;
    protected MenuItem refreshItem;
    protected Menu menu;

    private ProgressDialog loadingDialog;

    @Inject ActivityStarter activityStarter;
    @Inject AnalyticsHelper analyticsHelper;
    @Inject PreferencesHelper preferencesHelper;
    @Inject XmppHelper xmppHelper;

    @InjectResource(R.string.app_name) String appName;
    @InjectResource(R.string.global_loading) String loadingString;

    /**
     * Each message carries the activity as its Context. While a refresh runs and the refresh item
     * has an action view, it starts one rotation and reposts itself 2000 ms later. Once
     * isRefreshing is false, the next message does nothing and the loop ends.
     */
    private Handler refreshAnimater = new Handler() {
        public void handleMessage(Message msg) {
            if (refreshItem != null && isRefreshing && msg.obj != null && refreshItem.getActionView() != null) {
                Animation rotateRefresh = AnimationUtils.loadAnimation((Context)msg.obj, R.anim.rotate_refresh);
                refreshItem.getActionView().startAnimation(rotateRefresh);
                sendMessageDelayed(obtainMessage(0, msg.obj), 2000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);

        clazz = getClass();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setIcon(R.drawable.ic_actionbar_subby);
            // HomeActivity and HomepageActivity get no up arrow and show the app name as title;
            // every other screen shows the up arrow.
            if (clazz != HomeActivity.class && clazz != HomepageActivity.class) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle(appName);
            }
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        stopRefreshAnimation();
        stopLoadingDialog();

        // Analytics are flushed only when HomepageActivity is destroyed.
        if (clazz == HomepageActivity.class)
            analyticsHelper.flush();
    }

    @Override
    protected void onStop () {
        super.onStop();
        stopRefreshAnimation();

        // Paired with activateReconnectionManagerAlarm in onStart.
        if (xmppHelper != null)
            xmppHelper.deactivateReconnectionManagerAlarm(new OnStopEvent());

        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onStart () {
        super.onStart();

        if (xmppHelper != null)
            xmppHelper.activateReconnectionManagerAlarm(new OnStartEvent());

        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        this.menu = menu;

        // Returning false keeps the menu from being shown, so there is no menu without an auth
        // token or on the screens listed here.
        if (preferencesHelper.getAuthToken() == null || clazz == HomeActivity.class
                || clazz == WebActivity.class || clazz == AuthActivity.class
                || clazz == CheckinActivity.class || clazz == StatusActivity.class
                || clazz == TweetActivity.class || clazz == InviteActivity.class
                || clazz == FacebookActivity.class)
            return false;
        else if (clazz == ProfileActivity.class || clazz == ChatActivity.class)
            getSupportMenuInflater().inflate(R.menu.menu_no_refresh, menu);
        else {
            // Profile and Chat, handled above, skip initializeRefreshItem, so refreshItem stays
            // null there; every menu chosen in this branch gets the refresh setup.
            if (clazz == SettingsActivity.class)
                getSupportMenuInflater().inflate(R.menu.menu_inbox_only, menu);
            else if (clazz == InboxActivity.class)
                getSupportMenuInflater().inflate(R.menu.menu_no_inbox, menu);
            else
                getSupportMenuInflater().inflate(R.menu.menu_default, menu);

            // this.menu was set at the top of onCreateOptionsMenu, and initializeRefreshItem needs
            // it to find the refresh item.
            initializeRefreshItem();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Without a token or during first-time signup, up just closes this screen;
                // otherwise it opens the homepage.
                if (preferencesHelper.getAuthToken() == null || preferencesHelper.getFirstTimeSignup())
                    this.finish();
                else {
                    activityStarter.startHomepageActivity();
                }
                break;
            case R.id.menu_refresh:
                update();
                break;
            case R.id.menu_notifications:
                activityStarter.startInboxActivity(0);
                break;
            case R.id.menu_settings:
                activityStarter.startSettingsActivity();
                break;
            case R.id.menu_search:
                onSearchRequested();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The refresh menu item and its action view both reach this through onOptionsItemSelected;
     * here it only starts the animation.
     */
    protected void update() {
        startRefreshAnimation();
    }

    /**
     * The dialog is built once, and its message is fixed by the first call, so a later call with
     * another string shows the first message again. A null string falls back to the global loading
     * text.
     */
    protected void showLoadingDialog (String customLoadingString) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(customLoadingString == null ? loadingString : customLoadingString);
        }

        loadingDialog.show();
    }

    protected void stopLoadingDialog () {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Disabling the item stops a new refresh tap while one is running.
     */
    protected void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setEnabled(false);
        }

        isRefreshing = true;
        // A loop already posted is dropped first, so only one runs.
        refreshAnimater.removeMessages(0);
        refreshAnimater.sendMessage(refreshAnimater.obtainMessage(0, this));
    }

    /**
     * Clearing the flag does not remove a queued message; the loop ends when that message finds
     * the flag false, within 2000 ms.
     */
    protected void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setEnabled(true);
        }

        isRefreshing  = false;
    }

    /**
     * The inflated ImageView replaces the item's own view. Its click is routed back to
     * onOptionsItemSelected and is ignored while a refresh is running.
     */
    protected void initializeRefreshItem () {
        LayoutInflater vi = (LayoutInflater)getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ImageView iv = (ImageView)vi.inflate(R.layout.actionview_refresh, null);

        refreshItem = menu.findItem(R.id.menu_refresh);

        if (refreshItem != null) {
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isRefreshing)
                        onOptionsItemSelected(refreshItem);
                }
            });

            refreshItem.setActionView(iv);
            refreshItem.setVisible(true);
        }

        // This starts the rotation for a refresh that began before the menu existed. If no refresh
        // is running, the handler does nothing.
        // A loop already posted is dropped first, so only one runs.
        refreshAnimater.removeMessages(0);
        refreshAnimater.sendMessage(refreshAnimater.obtainMessage(0, this));
    }
}
