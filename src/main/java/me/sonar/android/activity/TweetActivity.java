/*
 * Screen for writing and sending a tweet. The title and starting text come from intent extras, and
 * the counter shows how many characters remain. The send menu item checks the length, disables
 * itself and starts an AsyncTweet. onTweetEvent then closes the screen on success, or re-enables
 * the item on failure.
 */
package me.sonar.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;

import java.util.ArrayList;

import me.sonar.android.R;
import me.sonar.android.async.AsyncTweet;
import me.sonar.android.async.event.TweetEvent;
import me.sonar.android.utility.AnalyticsHelper;
import me.sonar.android.utility.ExtraKeysHelper;
import me.sonar.android.utility.SonarActivityHelper;

import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_tweet)
public class TweetActivity extends TemplateActivity {
	
	@InjectExtra(ExtraKeysHelper.KEY_TITLE) String title;
	@InjectExtra(ExtraKeysHelper.KEY_CONTENT) String content;
	/**
	 * The counter shows charLimit minus the text length, so it goes negative when the text is too
	 * long: with a limit of 140 and 150 characters it shows -10.
	 */
	@InjectResource(R.integer.char_limit) int charLimit;
	@InjectExtra(ExtraKeysHelper.KEY_SOURCE) String source;
	@Inject AnalyticsHelper analyticsHelper;
	
	@InjectResource(R.string.title_tweet) String sendString;
	@InjectResource(R.string.settings_share) String shareTheLove;
	
	@InjectView(R.id.tweet_edit) EditText editText;
	@InjectView(R.id.tweet_count) TextView counter;
		
	private MenuItem sendItem;
	private AlertDialog errorDialog;
	
	public static final String DEFAULT_SONAR_URL = "http://app.example";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
		
		//Set title and content on bound in fields
		getSupportActionBar().setTitle(title);
        editText.setText(content);
        // The counter is set by hand here because the watcher is only added on the next line, so
        // the setText above does not reach it.
        counter.setText(String.valueOf(charLimit-editText.length()));
        editText.addTextChangedListener(textWatcher);
        // The dialog is built once and shown again for each send attempt that is over the limit.
        errorDialog = new AlertDialog.Builder(this)
        .setMessage(R.string.status_too_long)
		.setCancelable(true)
		.setPositiveButton(R.string.error_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).create();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(0, R.anim.slide_down);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.menu_dummy, menu);
		
		menu.getItem(0).setEnabled(false);

		sendItem = menu.add(sendString);
		sendItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		sendItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		    public boolean onMenuItemClick(MenuItem item) {
		    	boolean returnValue = false;
		    	
		    	//Update status
		    	String tweetText = editText.getText().toString();
		    	// The check is strict, so text of exactly charLimit characters is still sent.
		    	if(tweetText.length() > charLimit) {
		    		errorDialog.show();
		    	} else {
			    	// Disabling the item stops repeated taps from sending the tweet twice. Only a
			    	// failed TweetEvent enables it again.
			    	sendItem.setEnabled(false);
			    	
			    	//Make Asynchronous call
			    	AsyncTweet tweet = new AsyncTweet(TweetActivity.this, tweetText);
			    	tweet.execute();
			    	
			    	//Send analytics
			    	if(shareTheLove.equals(source)) {
			    		analyticsHelper.buttonClicked("send_share_the_love");
			    	}
			    	// The listener returns true only when a send was started. An over-limit
			    	// attempt returns false after showing the dialog.
			    	returnValue = true;
		    	}
		    	
		    	return returnValue;
		    }
		});
		return true;
	}
	
	private void onTweetEvent(@Observes TweetEvent event) {
		if(event.isSuccess()) {
			//If successful close this screen
			finish();
			
			ArrayList<String> notificationType = new ArrayList<String>();
			notificationType.add("Twitter");
		} else {
			//If not, re-enable button
			sendItem.setEnabled(true);
		}
	}
	
	private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) { }

        @Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	// This uses the full text length s.length(), not the size of the change, so pastes and
        	// deletions are counted correctly.
        	counter.setText(String.valueOf(charLimit-s.length()));
        }
    };
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		// A dialog still showing is dismissed so its window does not outlive the activity.
		if (errorDialog != null && errorDialog.isShowing()) {
			errorDialog.dismiss();
		}
		
		//Free views from memory if necessary
		editText.removeTextChangedListener(textWatcher);
		SonarActivityHelper.unbindDrawables(editText);
		SonarActivityHelper.unbindDrawables(counter);
	}
}
