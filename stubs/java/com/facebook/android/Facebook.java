/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android). A registry serves that SDK, but
 * its sign-in finishes only against Facebook's app or site, so as a sign-in service this is a plain
 * stand-in: authorize answers the listener at once with an access token made on the spot, valid for
 * 60 days, and extendAccessTokenIfNeeded answers with a fresh one the same way. Nothing is sent
 * anywhere.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public interface ServiceListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(Error e);
    }

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        if (appId == null) throw new IllegalArgumentException("appId must not be null");
        this.appId = appId;
    }

    /**
     * Signs in at once: a new token and expiry are stored on this object and handed to
     * listener.onComplete in "access_token" and "expires_in" (seconds). The permissions are not
     * checked.
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        listener.onComplete(newToken());
    }

    /**
     * authorize has already answered, so no result is pending here.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /**
     * With a valid session, replaces the token and expiry with new ones and hands them to
     * listener.onComplete in "access_token" and "expires_in" (seconds).
     *
     * @return false when there is no valid session, and the listener is not called.
     */
    public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
        if (!isSessionValid()) return false;
        listener.onComplete(newToken());
        return true;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    /**
     * @return the expiry in milliseconds since the epoch, 0 for none.
     */
    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        this.accessExpires = time;
    }

    /**
     * Forgets the token and expiry.
     *
     * @throws IOException never here; the SDK's logout may throw it.
     */
    public void logout(Context context) throws IOException {
        accessToken = null;
        accessExpires = 0;
    }

    private Bundle newToken() {
        accessToken = appId + "-" + UUID.randomUUID().toString().replace("-", "");
        accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_MS / 1000));
        return values;
    }
}
