/*
 * Posts a tweet with the given text in the background and tells the user and listeners how it
 * went. call() sends the status through the Twitter client that TwitterHelper supplies. onSuccess
 * shows a success toast and fires TweetEvent(true). onException shows the failure text as a short
 * toast and fires TweetEvent(false), so subscribers hear about both outcomes.
 */
package me.sonar.android.async;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;

import me.sonar.android.R;
import me.sonar.android.async.event.TweetEvent;
import me.sonar.android.social.TwitterHelper;
import me.sonar.android.utility.DialogHelper;

import roboguice.event.EventManager;
import roboguice.inject.InjectResource;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

import twitter4j.Status;

public class AsyncTweet extends RoboAsyncTask<Status> {

	/**
	 * Both strings are injected as resources and give the text shown in each toast.
	 */
	@InjectResource(R.string.tweet_exception) String exceptionString;
	@InjectResource(R.string.tweet_success) String successString;

	@Inject TwitterHelper twitterHelper;
	@Inject EventManager eventManager;
    private String content;

    public AsyncTweet(Context context, String content) {
		super(context);
        this.content = content;
	}

	/* Background thread*/
	@Override
	public Status call() throws Exception {
		Ln.d("tweet: "+content);
		return this.twitterHelper.getTwitter().updateStatus(this.content);
	}

	@Override
	protected void onSuccess(Status status) throws Exception {
		super.onSuccess(status);
		DialogHelper.showToast(context, this.successString);

		Ln.d("tweet event fired: true");
		this.eventManager.fire(new TweetEvent(true));
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		// The inherited handling runs first, and the user-facing feedback follows it.
		super.onException(e);

		Toast.makeText(context, this.exceptionString, Toast.LENGTH_SHORT).show();

		Ln.d("tweet event fired: false");
		this.eventManager.fire(new TweetEvent(false));
	}
}
