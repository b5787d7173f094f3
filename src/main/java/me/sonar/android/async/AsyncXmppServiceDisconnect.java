/*
 * Waits to see whether the XMPP service becomes active again before it turns off reconnection.
 * call() sleeps in one-second steps until the helper reports the service active or 18 seconds have
 * passed. It then either ignores the request or calls deactivateReconnectionManagerAlarm with a
 * new OnStopEvent.
 */
package me.sonar.android.async;

import android.content.Context;

import me.sonar.android.connection.XmppHelper;

import roboguice.activity.event.OnStopEvent;
import roboguice.util.Ln;
import roboguice.util.SafeAsyncTask;

public class AsyncXmppServiceDisconnect extends SafeAsyncTask<Void> {

	/**
	 * WAIT_DELAY is the sleep step and WAIT_TIME the total wait, both in milliseconds.
	 */
	public static final int WAIT_DELAY = 1000;
	public static final int WAIT_TIME = 18000;

	Context context;
	XmppHelper xmppHelper;

	public AsyncXmppServiceDisconnect(Context context, XmppHelper xmppHelper) {
		/* store application context instead of activity context, since we need to delay till activity stops
		 * and then disconnect xmpp service */
		this.context = context.getApplicationContext();
		this.xmppHelper = xmppHelper;
	}

	@Override
	public Void call() throws Exception {
		long maxSleepTime = System.currentTimeMillis() + WAIT_TIME;

		// The do-while always sleeps at least once, so even a service that is already active is
		// noticed only after one second. Roughly 18 sleeps at most happen before the deadline.
		do {
			try {
				Thread.sleep(WAIT_DELAY);
			} catch (InterruptedException exception) {
				Ln.e("Caught interrupted exception when waiting for login to complete");
			}
		} while(!this.xmppHelper.isXmppServiceActive() && System.currentTimeMillis() < maxSleepTime);

		// service is active, so probably an activity just paused, ignore the message
		if(this.xmppHelper.isXmppServiceActive()) {
			Ln.d("received a message to disconnect XMPP but ignoring since it was probably just a paused activity");
		} else {
			Ln.d("disconnecting xmpp because xmppServiceActive is false, so app is probably stopping");
			// The method takes an OnStopEvent, so one is created here rather than received from an
			// activity.
			this.xmppHelper.deactivateReconnectionManagerAlarm(new OnStopEvent());
		}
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
