/*
 * Logs whether Twitter is available and then runs TwitterHelper's getTwitterInfo on a background
 * thread, whatever isAvailable reported. Any exception is only logged.
 */
package me.sonar.android.async;

import android.content.Context;

import com.google.inject.Inject;

import me.sonar.android.social.TwitterHelper;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class AsyncTwitter extends RoboAsyncTask<Void> {

	@Inject TwitterHelper twitterHelper;

	public AsyncTwitter(Context context) {
		super(context);
	}

	@Override
	public Void call() throws Exception {
		Ln.d("Twitter available? " + twitterHelper.isAvailable());
		twitterHelper.getTwitterInfo();
		// A Void result can only be null.
		return null;
	}

	@Override
	protected void onPreExecute() throws Exception {
		super.onPreExecute();
	}

	@Override
	protected void onSuccess(Void v) throws Exception {
		super.onSuccess(v);
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		Ln.d(e);
	}
}
