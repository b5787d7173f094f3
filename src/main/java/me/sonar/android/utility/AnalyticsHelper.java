/*
 * Reports app usage to two Mixpanel projects, set up with a main token and a debug token, and to a
 * Google Analytics tracker. The constructor registers super properties on both Mixpanel instances
 * for locale, device, SIM carrier and which providers are connected. It then identifies both with
 * an id that is saved in preferences. setPartnerProperties and setLocation add more super
 * properties later. Google Analytics receives views and events; custom metrics or dimensions are
 * set on the tracker just before the hit they should ride on. pong tracks an event only on the
 * debug project, and flush covers only the main one.
 */
package me.sonar.android.utility;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;

import ch.hsr.geohash.GeoHash;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Locale;

import me.sonar.android.R;
import me.sonar.android.SonarConstants;
import me.sonar.android.async.event.ServiceConnectedEvent;
import me.sonar.android.model.Social;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.event.Observes;
import roboguice.util.Ln;

@Singleton
public class AnalyticsHelper {
    /**
     * Main Mixpanel project; the constructor and the two shared-property setters register super
     * properties on both this instance and debugApi.
     */
    private MixpanelAPI api;
    /**
     * Separate debug project, and the only one that receives the Pong event.
     */
    private MixpanelAPI debugApi;
    private Context context;
    private PreferencesHelper preferencesHelper;
    private Tracker gaTracker;

    @Inject
    public AnalyticsHelper(Application application, PreferencesHelper preferencesHelper) {
        Ln.d("Initiating " + getClass().getSimpleName());

        context = application.getApplicationContext();

        String mpToken = application.getString(R.string.mixpanel_token);
        String mpDebugToken = application.getString(R.string.mixpanel_debug_token);

        api = MixpanelAPI.getInstance(application.getApplicationContext(), mpToken);
        debugApi = MixpanelAPI.getInstance(application.getApplicationContext(), mpDebugToken);
        this.preferencesHelper = preferencesHelper;
        // EasyTracker gets a context before the tracker is fetched from it.
        EasyTracker.getInstance().setContext(context);
        gaTracker = EasyTracker.getTracker();

        setGlobalProperties();

        // Identifying both instances with the same id ties their events to one user, even across
        // launches, because the id is saved.
        String analyticsId = getAnalyticsId();
        if (analyticsId != null) {
            api.identify(analyticsId);
            debugApi.identify(analyticsId);
        }
    }

    /**
     * These steps run in order, and a JSONException from locale, device or carrier aborts the
     * remaining steps. For example, a failure in setLocaleProperties means no device, carrier or
     * authorization properties are registered.
     */
    private void setGlobalProperties() {
        try {
            setLocaleProperties();
            setDeviceProperties();
            setCarrierProperties();
            setAuthorizationProperties();
        } catch (JSONException e) {
            Ln.d(e);
        }
    }

    private void setLocaleProperties() throws JSONException {
        JSONObject props = new JSONObject();
        Locale locale = Locale.getDefault();
        // Locale.toString gives language and country joined by an underscore, e.g. en_US.
        props.put("locale",locale.toString());
        api.registerSuperProperties(props);
        debugApi.registerSuperProperties(props);
    }

    private void setDeviceProperties() throws JSONException {
        JSONObject props = new JSONObject();
        String version = null;
        try {
            // Prefixing with "" turns the int versionCode into text, e.g. 42 becomes "42". Any
            // lookup failure leaves version null, and it becomes "unknown" below.
            version = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Ln.d("Build Version retrieval failed");
        }
        if (version == null) version = "unknown";
        props.put("build-version",version);
        props.put("model",Build.MODEL);
        props.put("platform-name","Android OS");
        props.put("platform-version",Build.VERSION.RELEASE);
        // Stored as an int, unlike the string-valued version fields.
        props.put("api-level",Build.VERSION.SDK_INT);
        this.api.registerSuperProperties(props);
        this.debugApi.registerSuperProperties(props);
    }

    private void setCarrierProperties() throws JSONException {
        JSONObject props = new JSONObject();
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        String network = manager.getNetworkOperator();
        String sim = manager.getSimOperator();

        // carrier
        props.put("carrier-name",manager.getSimOperatorName());


        // country
        props.put("carrier-iso-country-code",manager.getSimCountryIso());

        this.api.registerSuperProperties(props);
        this.debugApi.registerSuperProperties(props);
    }

    /**
     * Catches its own JSONException, so it registers whatever flags were put before a failure.
     */
    private void setAuthorizationProperties() {
        JSONObject props = new JSONObject();
        try {
            props.put("Foursquare Connected",preferencesHelper.getProviderConnected(Social.FOURSQUARE));
            props.put("Facebook Connected",preferencesHelper.getProviderConnected(Social.FACEBOOK));
            props.put("LinkedIn Connected",preferencesHelper.getProviderConnected(Social.LINKEDIN));
            props.put("Twitter Connected",preferencesHelper.getProviderConnected(Social.TWITTER));
        } catch (JSONException e) {
            Ln.d(e);
        }
        this.api.registerSuperProperties(props);
        this.debugApi.registerSuperProperties(props);
    }


    //---------------------------------------------------
    // shared properties
    //---------------------------------------------------



    public void setPartnerProperties(String name) {
        // Registers Partner as a super property on both projects; a later call replaces the
        // earlier value.
        JSONObject props = new JSONObject();
        try {
            props.put("Partner",name);
        } catch (JSONException e) {
            Ln.d(e);
        }
        this.api.registerSuperProperties(props);
        this.debugApi.registerSuperProperties(props);
    }

    public void setLocation(Location location) {
        JSONObject props = new JSONObject();
        try {
            // 10 bits of precision gives 2 base32 characters, since each character encodes 5 bits.
            // Latitude and longitude get 5 bits each, a cell of 5.625 by 11.25 degrees, so this
            // value is much coarser than the raw coordinates below.
            props.put("geohash", GeoHash.withBitPrecision(location.getLatitude(),location.getLongitude(),10).toBase32());
            props.put("Latitude",location.getLatitude());
            props.put("Longitude",location.getLongitude());
        } catch (JSONException e) {
            Ln.d(e);
        }
        this.api.registerSuperProperties(props);
        this.debugApi.registerSuperProperties(props);
    }


    //---------------------------------------------------
    // events
    //---------------------------------------------------


    public void applicationLoaded() {
    }

    public void born(String service) {
        JSONObject props = new JSONObject();
        try {
            props.put("Source",service);
        } catch (JSONException e) {
            Ln.d(e);
        }
    }

    public void signUp(String service) {
        JSONObject props = new JSONObject();
        try {
            props.put("Service",service);
        } catch (JSONException e) {
            Ln.d(e);
        }
    }

    /**
     * Recorded as a GA button event labeled deleted_account.
     */
    public void accountDeleted() {
        buttonClicked("deleted_account");
    }

    public void userClicked(String source, int score, String name) {
        // Passes a null relationship, which leaves the Relationship key out of the properties.
        userClicked(source, score, name, null);
    }

    public void userClicked(String source, int score, String name, String relationship) {
        JSONObject props = new JSONObject();
        try {
            props.put("Source", source);
            props.put("Score", score);
            props.put("mp_note", "User clicked on a person named '" + name + "' (" + score + "," + relationship + ")");
            if (relationship != null) props.put("Relationship", relationship);
        } catch (JSONException e) {
            Ln.d(e);
        }
        // relationship may be null; it becomes the GA event label.
        gaTracker.trackEvent(SonarConstants.Analytics.UI_ACTION, "user_clicked", relationship, null);
    }

    public void shareInitiated(String source, String to) {
        JSONObject props = new JSONObject();
        try {
            props.put("Source", source);
            props.put(SonarConstants.Analytics.TYPE, to);
        } catch (JSONException e) {
            Ln.d(e);
        }
    }

    public void pageLoaded(String page) {
        // Passing -1 as the counts skips the custom metrics, so only the view is sent.
        pageLoaded(page, -1, -1, -1);
    }

    public void pageLoaded(String where, int userCountVerified, int userCountSocial, int userCountAnonymous) {
        // Only the verified count decides this. For example, (home, 3, 2, 0) sets metrics 1 to 3
        // to 3, 2 and 0 and then sends the view, while a verified count of -1 sends the view
        // alone.
        if (userCountVerified > -1) {
            gaTracker.setCustomMetric(1, (long) userCountVerified);
            gaTracker.setCustomMetric(2, (long) userCountSocial);
            gaTracker.setCustomMetric(3, (long) userCountAnonymous);
        }
        gaTracker.trackView(where);
    }

    public void sendMessageClicked() {
        buttonClicked("send_chat_message");
    }

    /**
     * Shared by several methods below: GA category UI_ACTION, action button_click, label
     * buttonName, no value.
     */
    public void buttonClicked(String buttonName) {
        gaTracker.trackEvent(SonarConstants.Analytics.UI_ACTION, "button_click", buttonName, null);
    }

    public void checkin(boolean fsq, boolean fb, boolean tw) {
        // Metrics 4, 5 and 6 are set to 1 only for the networks checked into, before the check_in
        // event is sent so they travel with it.
        if (tw) gaTracker.setCustomMetric(4, 1L);
        if (fb) gaTracker.setCustomMetric(5, 1L);
        if (fsq) gaTracker.setCustomMetric(6, 1L);
        buttonClicked("check_in");
    }

    public void chatReceived() {
        gaTracker.trackEvent(SonarConstants.Analytics.NOTIFICATIONS, "chat_received", null, null);
    }

    public void presenceToggled() {
    }

    public void serviceConnected(Social service, long servicesCount) {
        // The label is the provider's readable name in lower case, and the value is how many
        // providers are connected.
        gaTracker.trackEvent(SonarConstants.Analytics.SOCIAL_NETWORK, "service_connected", service.getReadable().toLowerCase(), servicesCount);
    }

    public void statusUpdated() {
        JSONObject props = new JSONObject();
        try {
            props.put("status-type","custom");
        } catch (JSONException e) {
            Ln.d(e);
        }
        buttonClicked("update_status");
    }

    public void modalClicked(String what, String how) {
        JSONObject props = new JSONObject();
        try {
            props.put(SonarConstants.Analytics.TYPE, what);
            props.put(SonarConstants.Analytics.ACTION, how);
        } catch (JSONException e) {
            Ln.d(e);
        }
        // Category MODAL_ACTION, with how as the action and what as the label.
        gaTracker.trackEvent(SonarConstants.Analytics.MODAL_ACTION, how, what, null);
    }

    public void logout() {

        buttonClicked("logout");
    }

    public void pong(Location location) {
        String version = "";
        try {
            // If the lookup fails, version stays empty and Version becomes "Android ".
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        Locale locale = Locale.getDefault();
        JSONObject props = new JSONObject();
        try {
            props.put("Latitude", location.getLatitude());
            props.put("Longitude", location.getLongitude());
            props.put("Country", locale.getDisplayCountry() == null ? "unknown" : locale.getDisplayCountry());
            // Joins model and release with a space, e.g. model M and release R give "M R"; a
            // missing release leaves "M ".
            props.put("Model", (Build.MODEL == null ? "unknown" : Build.MODEL) + " " + (Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE));
            props.put("Version", "Android "+version);
            props.put("mp_note", "background:"+location.getLatitude()+","+location.getLongitude()+", version: Android "+version);
        } catch (JSONException e) {
            Ln.d(e);
        }
        // Sent only to the debug Mixpanel project.
        this.debugApi.track("Pong",props);
    }

    //---------------------------------------------------
    // core
    //---------------------------------------------------


    public void flush() {
        // Flushes only the main Mixpanel instance.
        this.api.flush();
    }

    public String getAnalyticsId() {
        // Falls back to Mixpanel's distinct id and saves it, so later calls and launches reuse the
        // same value.
        String analyticsId = preferencesHelper.getAnalyticsId();
        if (analyticsId == null) {
            analyticsId = api.getDistinctId();
            preferencesHelper.setAnalyticsId(analyticsId);
        }
        return analyticsId;
    }

    /**
     * RoboGuice calls this for each ServiceConnectedEvent. Dimensions 1 to 4 hold Facebook,
     * Foursquare, Twitter and LinkedIn, an order that differs from the Mixpanel properties. They
     * are set before the service_connected event so that event carries them.
     */
    private void onServiceConnectedEvent(@Observes ServiceConnectedEvent event) {
        setGAServiceConnected(1, preferencesHelper.getProviderConnected(Social.FACEBOOK));
        setGAServiceConnected(2, preferencesHelper.getProviderConnected(Social.FOURSQUARE));
        setGAServiceConnected(3, preferencesHelper.getProviderConnected(Social.TWITTER));
        setGAServiceConnected(4, preferencesHelper.getProviderConnected(Social.LINKEDIN));
        serviceConnected(event.getSocial(), preferencesHelper.getProviderConnectedCount());
    }

    private void setGAServiceConnected(int gaIndex, boolean value) {
        // GA dimensions are strings, so the flag is sent as "true" or "false".
        final String strValue = (value) ? "true" : "false";
        gaTracker.setCustomDimension(gaIndex, strValue);
    }

}
