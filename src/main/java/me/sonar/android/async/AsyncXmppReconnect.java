/*
 * Re-establishes the XMPP connection when the connection listener reports that it is not
 * connected, and returns whether the connection succeeded. It first polls every LOGIN_DELAY
 * milliseconds, for up to seven seconds, while a login is in progress or the helper is loading. It
 * then connects only if the listener still reports no connection, and tells the listener whether
 * reconnection succeeded or failed. The helper is passed in through the constructor rather than
 * injected.
 */
package me.sonar.android.async;

import me.sonar.android.connection.XmppHelper;
import me.sonar.android.connection.XmppHelperImpl;

import org.jivesoftware.smack.XMPPException;

import roboguice.util.Ln;
import roboguice.util.SafeAsyncTask;

public class AsyncXmppReconnect extends SafeAsyncTask<Boolean> {

	/**
	 * This is the poll interval in milliseconds.
	 */
	public static final int LOGIN_DELAY = 200;

	XmppHelper xmppHelper;

	public AsyncXmppReconnect(XmppHelper xmppHelper) {
		this.xmppHelper = xmppHelper;
	}

	@Override
	public Boolean call() throws Exception {
		XmppHelperImpl.SonarConnectionListener sonarConnectionListener = this.xmppHelper.getConnectionListener();
		XmppHelper.XmppLoginState loginState = xmppHelper.getXmppLoginState();

		boolean connectionSuccess = false;
		// If the listener already reports a connection, the method returns true at once and never
		// notifies the listener.
		if(sonarConnectionListener.getConnectionState() != XmppHelper.XmppConnectionState.Connected) {
			long endTime = System.currentTimeMillis() + 7000L;
			// For example, if the login keeps reporting LOGGING_IN, the loop sleeps 200 ms about
			// 35 times before the 7000 ms deadline ends it. isLoading() is re-read on each check,
			// but loginState is refreshed only after each sleep.
			while((loginState == XmppHelper.XmppLoginState.LOGGING_IN || xmppHelper.isLoading()) && System.currentTimeMillis() < endTime) {
				try {
					Ln.d("Waiting to reconnect xmpp, as loginState is still logging_in or isLoading is true");
					Thread.sleep(LOGIN_DELAY);
				} catch(InterruptedException exception) {
					// An interrupt only cuts the current sleep short; the loop keeps polling until
					// the deadline.
					Ln.e("Caught interrupted exception when waiting for login to complete");
				}
				loginState = xmppHelper.getXmppLoginState();
			}

			// A login may have completed during the wait, so the state is checked again before
			// connecting.
			if(sonarConnectionListener.getConnectionState() != XmppHelper.XmppConnectionState.Connected) {
				connectionSuccess = xmppHelper.connect();
			} else {
				Ln.d("Not going to Xmpp connect as sonarConnectionListener.connectionState is already connected");
			}

			if(connectionSuccess) {
				Ln.d("successfully reconnected to XMPP via XmppReconnectionService");
				sonarConnectionListener.reconnectionSuccessful();
			} else {
				Ln.d("XmppReconnectionService reconnection failed. Will try again in next alarm");
				sonarConnectionListener.reconnectionFailed(new XMPPException("XmppReconnectionService failure exception"));
			}
			return connectionSuccess;
		} else {
			return true;
		}
	}

	@Override
	protected void onPreExecute() throws Exception {
		super.onPreExecute();
	}

	@Override
	protected void onSuccess(Boolean status) throws Exception {
		super.onSuccess(status);
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		Ln.d(e);
	}
}
