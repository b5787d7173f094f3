/*
 * Lays ActionBarSherlock's action bar, menus and content handling over RoboGuice's map activity.
 * It forwards each lifecycle, key, menu and content call to one ActionBarSherlock delegate, which
 * is built when first needed. Platform calls go down to the delegate. The delegate calls back
 * through the three panel listener methods, which pass only the options panel on to the
 * overridable Sherlock-typed hooks. Subclasses shape menus through those hooks, because the
 * platform-typed menu methods are final.
 */
package me.sonar.android.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.ActionBarSherlock.OnCreatePanelMenuListener;
import com.actionbarsherlock.ActionBarSherlock.OnMenuItemSelectedListener;
import com.actionbarsherlock.ActionBarSherlock.OnPreparePanelListener;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import roboguice.activity.RoboMapActivity;

/**
 * RoboGuice's map activity (injection, context scope and lifecycle events) with the ActionBarSherlock
 * action bar and menus mixed in, the way RoboSherlockActivity joins RoboActivity and
 * SherlockActivity. The platform menu callbacks go through the ActionBarSherlock delegate, which
 * calls back the Sherlock-typed onCreateOptionsMenu, onPrepareOptionsMenu and
 * onOptionsItemSelected.
 */
public abstract class RoboSherlockMapActivity extends RoboMapActivity
        implements OnCreatePanelMenuListener, OnPreparePanelListener, OnMenuItemSelectedListener {

    /**
     * Created on first use by getSherlock and kept for the activity's life; the methods here reach
     * it only through getSherlock, so none of them sees it null.
     */
    private ActionBarSherlock mSherlock;

    /**
     * FLAG_DELEGATE makes the wrapper depend on this activity forwarding its callbacks, which the
     * overrides below do. Building it lazily lets any of them run first.
     */
    protected final ActionBarSherlock getSherlock() {
        if (mSherlock == null) {
            mSherlock = ActionBarSherlock.wrap(this, ActionBarSherlock.FLAG_DELEGATE);
        }
        return mSherlock;
    }

    public ActionBar getSupportActionBar() {
        return getSherlock().getActionBar();
    }

    public MenuInflater getSupportMenuInflater() {
        return getSherlock().getMenuInflater();
    }

    // Lifecycle dispatch to the action bar

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getSherlock().dispatchConfigurationChanged(newConfig);
    }

    /**
     * The delegate is told before super here, and also for pause, stop, destroy and title changes;
     * configuration changes and post-resume reach it only after super has run.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        getSherlock().dispatchPostCreate(savedInstanceState);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getSherlock().dispatchPostResume();
    }

    @Override
    protected void onPause() {
        getSherlock().dispatchPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        getSherlock().dispatchStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        getSherlock().dispatchDestroy();
        super.onDestroy();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        getSherlock().dispatchTitleChanged(title, color);
        super.onTitleChanged(title, color);
    }

    /**
     * The delegate sees each key event first; when it returns true, super is skipped and the event
     * counts as handled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (getSherlock().dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // Platform menu callbacks, handed to the delegate

    @Override
    public final boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Final, so a subclass cannot bypass the delegate, which calls onCreatePanelMenu with the
        // options panel id and so reaches the Sherlock onCreateOptionsMenu below.
        return getSherlock().dispatchCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onPrepareOptionsMenu(android.view.Menu menu) {
        return getSherlock().dispatchPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        return getSherlock().dispatchOptionsItemSelected(item);
    }

    /**
     * Returns true without calling super when the delegate handled the opening; otherwise the
     * platform default decides.
     */
    @Override
    public final boolean onMenuOpened(int featureId, android.view.Menu menu) {
        if (getSherlock().dispatchMenuOpened(featureId, menu)) {
            return true;
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, android.view.Menu menu) {
        getSherlock().dispatchPanelClosed(featureId, menu);
        super.onPanelClosed(featureId, menu);
    }

    /**
     * Does not call super, so the delegate alone rebuilds the menu; supportInvalidateOptionsMenu
     * only forwards here.
     */
    @Override
    public void invalidateOptionsMenu() {
        getSherlock().dispatchInvalidateOptionsMenu();
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    // Sherlock menu callbacks, called back by the delegate

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Any feature id other than the options panel returns false, so no menu is made for that
        // panel.
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            return onCreateOptionsMenu(menu);
        }
        return false;
    }

    /**
     * The default keeps the menu shown; override it to add items, for example through
     * getSupportMenuInflater.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            return onPrepareOptionsMenu(menu);
        }
        return false;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            return onOptionsItemSelected(item);
        }
        return false;
    }

    /**
     * The default false reports the item as not handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    // Content goes through the delegate, which places it under the action bar

    @Override
    public void setContentView(int layoutResId) {
        // Each content call goes to the delegate instead of super; addContentView takes the same
        // route.
        getSherlock().setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        getSherlock().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getSherlock().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getSherlock().addContentView(view, params);
    }
}
