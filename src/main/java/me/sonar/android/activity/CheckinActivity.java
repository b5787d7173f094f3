/*
 * Lets the user write a check-in message for the venue passed in the launching intent, pick which
 * connected social services to share it to, and post it to the server. onCreate fills the
 * service-to-toggle map and restores each toggle's saved share choice, and onPause writes the
 * choices back. The counter and checkIn use the same length budget: charLimit minus 10 minus the
 * venue name length. checkIn relies on the send item created in onCreateOptionsMenu. That item is
 * disabled while a post runs, comes back on failure, and a successful post closes the activity.
 */
package me.sonar.android.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sonar.android.R;
import me.sonar.android.async.AsyncPost;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.model.Social;
import me.sonar.android.model.Venue;
import me.sonar.android.utility.AnalyticsHelper;
import me.sonar.android.utility.DialogHelper;
import me.sonar.android.utility.ExtraKeysHelper;
import me.sonar.android.utility.SonarActivityHelper;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_checkin)
public class CheckinActivity extends TemplateActivity {

  /**
   * Required extra; its name length is taken out of the message budget and its Foursquare id is
   * what gets posted.
   */
  @InjectExtra(ExtraKeysHelper.KEY_VENUE)
  Venue venue;
  
  @InjectResource(R.string.title_checkin)
  String               title;
    
  @InjectResource(R.string.checkin_button)
  String checkinString;
  
  @InjectResource(R.string.checkin_button_pressed)
  String pressedString;
  
  /**
   * Total character budget shared with the venue name, e.g. a limit of 140 and a 4-letter venue
   * name leave 140 - 10 - 4 = 126 characters for the message.
   */
  @InjectResource(R.integer.char_limit)
  int charLimit;
  
  @InjectResource(R.string.checkin_too_long)
  String tooLongString;
  
  @InjectResource(R.string.checkin_complete)
  String completeString;
  
  /**
   * Stays null until onCreateOptionsMenu runs; checkIn and the post callbacks toggle it.
   */
  private MenuItem sendItem;
  
  @InjectView(R.id.checkin_edit)
  EditText editText;
  
  @InjectView(R.id.checkin_count)
  TextView counter;
  
  @Inject
  SonarURL sonarURL;
  
  @Inject AnalyticsHelper analyticsHelper;
  
  @InjectView(R.id.checkin_twitter)
  ToggleButton twitter;

  @InjectView(R.id.checkin_facebook)
  ToggleButton facebook;

  @InjectView(R.id.checkin_foursquare)
  ToggleButton foursquare;
  
  /**
   * Keys each provider to its toggle; filled in onCreate and walked again in onPause so both loops
   * cover the same three services.
   */
  private final Map<Social, ToggleButton> mapping = new HashMap<Social, ToggleButton>();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
    getSupportActionBar().setTitle(title);

    // Shows the budget left before any typing, counting text the field may already hold.
    counter.setText(String.valueOf(charLimit - 10 - venue.getName().length() - editText.length()));
    editText.addTextChangedListener(textWatcher);
    
    mapping.put(Social.FOURSQUARE, foursquare);
    mapping.put(Social.FACEBOOK, facebook);
    mapping.put(Social.TWITTER, twitter);
    
    for (Social provider : mapping.keySet()) {
      // Connected services show their toggle preset to the saved share choice; the others are
      // hidden.
      if (preferencesHelper.getProviderConnected(provider)) {
        mapping.get(provider).setChecked(preferencesHelper.getProviderShare(provider));
      } else {
        mapping.get(provider).setVisibility(View.GONE);
      }
    }
    
    // Update analytics
    analyticsHelper.pageLoaded("check-in");      
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // Exit animation that mirrors the slide_up used on entry.
    overridePendingTransition(0, R.anim.slide_down);
    
    // Every toggle's state is saved, hidden ones included, so the next check-in starts with the
    // same choices.
    for (Social provider : mapping.keySet()) {
      preferencesHelper.setProviderShare(provider, mapping.get(provider).isChecked());
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getSupportMenuInflater().inflate(R.menu.menu_dummy, menu);
    // The first item from the inflated menu is disabled and the send item is added after it.
    menu.getItem(0).setEnabled(false);
    sendItem = menu.add(this.checkinString);
    sendItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    sendItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        checkIn();
        return true;
      }
    });
    return true;
  }
  
  private void checkIn() {
    // Same budget as the counter, e.g. limit 140 and a 10-letter venue name reject 121 characters
    // (budget 120); nothing is posted in that case.
    if (editText.length() > charLimit - 10 - venue.getName().length()) {
      DialogHelper.showToast(CheckinActivity.this, tooLongString);
    } else {
      // Disabled before posting so further taps are ignored while the request is running, until
      // it fails.
      sendItem.setEnabled(false);
      sendItem.setTitle(pressedString);
      // Send message
      String url = this.sonarURL.postCheckinURL();
      List<String> syndicatedServices = new ArrayList<String>();
      if (facebook.isChecked()) {
        syndicatedServices.add("Facebook");
      }
      if (foursquare.isChecked()) {
        syndicatedServices.add("Foursquare");
      }
      if (twitter.isChecked()) {
        syndicatedServices.add("Twitter");
      }
      // Request body carries the venue's Foursquare id, the three share flags and the message
      // text.
      final String params = sonarURL.postCheckinMessage(venue.getFoursquareId(), foursquare.isChecked(), facebook.isChecked(), twitter.isChecked(), editText.getText().toString());
      new AsyncPost<String>(this, url, params, String.class) {
        @Override
        public void onSuccess(String result) {
          DialogHelper.showToast(CheckinActivity.this, completeString);
          // Remembers this venue as the last check-in before closing the screen.
          preferencesHelper.setLastCheckIn(venue.getFoursquareId());
          finish();
        }

        @Override
        public void onException(Exception e) throws RuntimeException {
          // Runs the base exception handling before restoring the send item.
          super.onException(e);
          // The item comes back so a failed check-in can be sent again.
          sendItem.setEnabled(true);
          sendItem.setTitle(checkinString);
        }
      }.execute();
      
      // Analytics
      analyticsHelper.checkin(foursquare.isChecked(),
          facebook.isChecked(), twitter.isChecked());
    }
  }

  /**
   * Built at construction, so it exists before onCreate registers it; only onTextChanged acts.
   */
  private TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void afterTextChanged(Editable s) {}
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Remaining characters, with 10 kept in reserve besides the venue name
      counter.setText(String.valueOf(charLimit - 10 - venue.getName().length() - s.length()));
    }
  };
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    
    // Undoes the registration from onCreate and releases view drawables.
    editText.removeTextChangedListener(this.textWatcher);
    SonarActivityHelper.unbindDrawables(editText);
    SonarActivityHelper.unbindDrawables(counter);
    SonarActivityHelper.unbindDrawables(facebook);
    SonarActivityHelper.unbindDrawables(foursquare);
    SonarActivityHelper.unbindDrawables(twitter);
  }

}
