/*
 * Shows a user's profile, looked up in the user cache by the hash key extra, as a header plus a
 * pager of per-service pages kept in step with a gallery carousel. onCreate builds the action bar,
 * header and pages only when the cache returns a user. On a miss the screen stays unfilled and no
 * options menu is shown. The pager's page listener and the gallery's selection listener each
 * select the same position in the other view, so swiping and picking from the carousel move
 * together. onDestroy releases adapters, listeners and references.
 */
package me.sonar.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;

import me.sonar.android.R;
import me.sonar.android.adapter.gallery.CarouselAdapter;
import me.sonar.android.adapter.viewpager.ChickletAdapter;
import me.sonar.android.model.Social;
import me.sonar.android.model.SonarChatUser;
import me.sonar.android.model.User;
import me.sonar.android.model.UserProfileTwitter;
import me.sonar.android.social.TwitterHelper;
import me.sonar.android.utility.ActivityStarter;
import me.sonar.android.utility.AnalyticsHelper;
import me.sonar.android.utility.ExtraKeysHelper;
import me.sonar.android.utility.PreferencesHelper;
import me.sonar.android.utility.SonarActivityHelper;
import me.sonar.android.utility.SonarImageLoader;
import me.sonar.android.utility.StringHelper;
import me.sonar.android.utility.UserCache;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

@ContentView(R.layout.activity_chicklet)
public class ChickletActivity extends RoboSherlockMapActivity {

  @InjectExtra(ExtraKeysHelper.KEY_USER_HASH)
  String hashKey;
  
  /**
   * Service to open first; null when the intent has none.
   */
  @InjectExtra(optional = true, value = ExtraKeysHelper.KEY_SOCIAL)
  Social initSocial = null;
  
  @InjectView(R.id.chicklet_main)
  ViewPager viewPager;
  
  @InjectView(R.id.chicklet_gallery)
  Gallery gallery;
  
  @InjectView(R.id.chicklet_icon)
  ImageView chickletHeaderIcon;
  
  @InjectView(R.id.chicklet_name)
  TextView chickletHeaderName;
  
  @InjectView(R.id.chicklet_location)
  TextView chickletHeaderLocation;
  
  @InjectView(R.id.chicklet_status)
  TextView chickletHeaderStatus;
  
  @InjectView(R.id.chicklet_bio)
  TextView chickletHeaderBio;
  
  @Inject
  TwitterHelper twitterHelper;
  
  /**
   * Supplies both the pager pages and the carousel adapter, so positions in the two views match.
   */
  @Inject
  ChickletAdapter chickletAdapter;
  
  @Inject
  UserCache userCache;
  
  @Inject
  PreferencesHelper preferencesHelper;
  
  @Inject
  ActivityStarter activityStarter;
  
  @Inject
  SonarImageLoader sonarImageLoader;
  
  @Inject AnalyticsHelper analyticsHelper;
  
  @Inject
  Context context;
  
  /**
   * Set once in onCreate and null after a cache miss, in which case header and pages are never set
   * up.
   */
  private User user;

  @Override
  public void onCreate(Bundle savedBundleInstance) {
    super.onCreate(savedBundleInstance);
    Ln.d("Creating ChickletActivity with service [can be null]: " + this.initSocial);

    overridePendingTransition(R.anim.slide_left, R.anim.no_anim);
    this.user = this.userCache.get(this.hashKey);
    Ln.d("HASH: " + this.hashKey + ", " + user);

    if (user == null) {
      Ln.d("USER NULL.");
    } else {
      ActionBar actionBar = getSupportActionBar();
      actionBar.setIcon(R.drawable.ic_actionbar_subby);
      // Up navigation is enabled only once a user has loaded; onOptionsItemSelected sends it to
      // the homepage.
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(user.getName());
      
      this.initializeHeader();
      this.initializeChicklets();
      
      // Update analytics
      analyticsHelper.pageLoaded("profile");
    }
  }
  
  @Override
  public void onRestart() {
    super.onRestart();
    Ln.d("Restarting ChickletActivity");
  }

  @Override
  public void onResume() {
    super.onResume();
    Ln.d("Resuming ChickletActivity");
    
    // Records presence each time this screen comes to the front.
    preferencesHelper.setPresence(true);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Exit animation that mirrors the slide_left used on entry.
    overridePendingTransition(0, R.anim.slide_right);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Ln.d("OnCreateOptionsMenu: ChickletActivity");
    
    // Returning false shows no menu; a Sonar id wins over Twitter, so chat is offered before
    // tweeting.
    if (this.user == null) {
      Ln.d("USER NULL.");
      return false;
    } else if (this.user.getSonarId() != null) {
      getSupportMenuInflater().inflate(R.menu.menu_chat, menu);
      return true;
    } else if (!StringHelper.isNullOrEmpty(this.user.getTwitterHandle()) && this.twitterHelper.isAvailable()) {
      getSupportMenuInflater().inflate(R.menu.menu_tweet, menu);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Ln.d("onOptionsItemSelected: ChickletActivity -- " + item.getTitle());
    switch (item.getItemId()) {
      case R.id.menu_tweet:
        // The user's Twitter profile entry supplies the prefilled tweet text, passed with a label
        // and the user's name.
        activityStarter.startTweetActivity(((UserProfileTwitter)this.user.getDict().get(Social.TWITTER)).getTweetAtCopy(), "Chicklet Invite", this.user.getName());
        return true;
      case R.id.menu_chat:
        // Builds the chat partner from the user's Sonar id, name, picture and bio.
        activityStarter.startChatActivity(new SonarChatUser(user.getSonarId(), user.getName(), user.getPictureUrl(), user.getBio()));
        return true;
      case android.R.id.home:
        activityStarter.startHomepageActivity();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected boolean isRouteDisplayed() {
    // Map activities must report whether a route is shown; this screen shows none.
    return false;
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    Ln.d("Destroying ChickletActivity");
    
    // The image loader is unbound from the icon before its drawables are released.
    sonarImageLoader.unbind(chickletHeaderIcon);
    SonarActivityHelper.unbindDrawables(chickletHeaderIcon);
    SonarActivityHelper.unbindDrawables(chickletHeaderName);
    SonarActivityHelper.unbindDrawables(chickletHeaderLocation);
    SonarActivityHelper.unbindDrawables(chickletHeaderStatus);
    SonarActivityHelper.unbindDrawables(chickletHeaderBio);
    SonarActivityHelper.unbindDrawables(viewPager);
    SonarActivityHelper.unbindDrawables(gallery);
    
    // The adapter is released, then pager and gallery lose their listeners and adapters before
    // their fields are cleared.
    this.chickletAdapter.release();
    this.chickletAdapter = null;
    this.viewPager.removeAllViews();
    this.viewPager.setOnPageChangeListener(null);
    this.viewPager.setAdapter(null);
    this.viewPager = null;
    this.gallery.setOnItemSelectedListener(null);
    this.gallery.setAdapter(null);
    this.gallery = null;
    this.user = null;
    this.context = null;
  }

  
  private void initializeChicklets() {
    // The model is set before the pager gets the adapter, so pages are built from this user.
    chickletAdapter.setModel(this.user);
    viewPager.setAdapter(chickletAdapter);
    viewPager.setOnPageChangeListener(new ChickletChanger());

    CarouselAdapter carouselAdapter = chickletAdapter.getCarouselAdapter();

    gallery.setAdapter(carouselAdapter);
    // Starts the carousel at the position the carousel adapter gives for the service from the
    // intent.
    gallery.setSelection(carouselAdapter.getPosition(this.initSocial));
    gallery.setOnItemSelectedListener(this.onItemSelectedListener);
  }
  

  /**
   * The picture falls back to a placeholder; each text field is made visible only when non-empty,
   * and a status of Hello is shown as "Hello" in quotes.
   */
  protected void initializeHeader() {
    sonarImageLoader.displayImage(user.getPictureUrl(), this.chickletHeaderIcon, R.drawable.list_user_placeholder);

    if (!StringHelper.isNullOrEmpty(user.getName())) {
      chickletHeaderName.setVisibility(View.VISIBLE);
      chickletHeaderName.setText(user.getName());
    }
    if (!StringHelper.isNullOrEmpty(user.getStatusMessage())) {
      chickletHeaderStatus.setVisibility(View.VISIBLE);
      chickletHeaderStatus.setText("\"" + user.getStatusMessage() + "\"");
    }
    if (!StringHelper.isNullOrEmpty(user.getLocation())) {
      chickletHeaderLocation.setVisibility(View.VISIBLE);
      chickletHeaderLocation.setText(user.getLocation());
    }
    if (!StringHelper.isNullOrEmpty(user.getBio())) {
      chickletHeaderBio.setVisibility(View.VISIBLE);
      chickletHeaderBio.setText(user.getBio());
    }
  }
  
  /**
   * Only page selection matters: it moves the gallery to the same position.
   */
  class ChickletChanger implements ViewPager.OnPageChangeListener {

    private ChickletChanger() {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int pos) {
      gallery.setSelection(pos);
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
    }    
  }
  
  /**
   * The other direction of the sync: a carousel selection moves the pager to that page.
   */
  private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      viewPager.setCurrentItem(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
  };

}
