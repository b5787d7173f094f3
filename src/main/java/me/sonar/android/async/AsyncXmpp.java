/*
 * Opens the XMPP connection through XmppHelper on a background thread. The task returns nothing
 * and exceptions are only logged, so the caller gets no sign of failure from it.
 */
package me.sonar.android.async;

import android.content.Context;

import com.google.inject.Inject;

import me.sonar.android.connection.XmppHelper;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class AsyncXmpp extends RoboAsyncTask<Void> {

	@Inject XmppHelper xmppHelper;

	public AsyncXmpp(Context context) {
        super(context);
    }

	@Override
	public Void call() throws Exception {
		this.xmppHelper.connect();
		return null;
	}

	@Override
	protected void onPreExecute() throws Exception {
		super.onPreExecute();

	}

	@Override
	protected void onSuccess(Void o) throws Exception {
		super.onSuccess(o);
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		Ln.d(e);
	}
}
