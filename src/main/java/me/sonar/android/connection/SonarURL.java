/*
 * Builds the request URLs and URL-encoded parameter strings for the app's HTTP API, and also
 * supplies the messaging address and a cookie parser. Every API URL is the injected api string
 * followed by a path. The builders that go through buildGetURL add ".json?" and a parameter
 * string. buildParams adds auth_token, unless an identical pair is already present, and then the
 * current locale; buildParamsNoAuthToken adds only the locale. The post*Message and
 * postProviderParams methods return a parameter string, not a URL. authToken and sonarId come from
 * PreferencesHelper at construction, and the setters or clear() replace them, so each URL reads
 * whatever values are current when it is built.
 */
package me.sonar.android.connection;

import android.location.Location;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import me.sonar.android.R;
import me.sonar.android.utility.PreferencesHelper;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import roboguice.inject.InjectResource;

/**
 * Guice keeps a single instance, so setAuthToken, setSonarId and clear affect every URL built
 * afterwards, from any caller.
 */
@Singleton
public class SonarURL {
    /**
     * buildBasicURL puts paths straight after this value, and the paths have no leading '/', so
     * the value is expected to end with one.
     */
    @InjectResource(R.string.sonar_api)
    String api;
    /**
     * messagingURL returns this value unchanged; no path or parameters are added.
     */
    @InjectResource(R.string.sonar_xmpp)
    String xmpp;

    private String authToken = null;
    private String sonarId = null;

    @Inject
    public SonarURL(PreferencesHelper preferencesHelper) {
        // These are only initial values; the setters and clear() replace them later.
        this.authToken = preferencesHelper.getAuthToken();
        this.sonarId = preferencesHelper.getSonarId();
    }

    public void setAuthToken(String token) {
        this.authToken = token;
    }

    public void setSonarId(String id) {
        this.sonarId = id;
    }

    /**
     * After this call, paths that embed sonarId get the text "null", because Java string
     * concatenation turns a null reference into "null".
     */
    public void clear() {
        this.authToken = null;
        this.sonarId = null;
    }

    /**
     * Because the path is empty, the result is the api value itself.
     */
    public String rootURL() {
        return buildBasicURL("");
    }

    public String messagingURL() {
        return xmpp;
    }

    /**
     * Example: socialType "twitter" and analyticsId "x" give api +
     * "users/auth/twitter?analytics_id=x&auth_token=…&locale=en_US", with the locale taken from
     * the device.
     */
    public String webAuthURL(String socialType, String analyticsId) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("analytics_id", analyticsId));
        return buildBasicURL("users/auth/" + socialType + "?") + buildParams(params);
    }

    public String webAboutURL() {
        return buildBasicURL("about");
    }

    public String webTermsURL() {
        return buildBasicURL("terms");
    }

    public String webFaqURL() {
        // The query and the fragment are fixed, and no auth_token or locale is appended.
        return buildBasicURL("faq?utm_source=androidonboarding&utm_medium=android&utm_campaign=whysignup#whyconnect");
    }

    public String postCheckinURL() {
        return buildBasicURL("checkins");
    }

    public String postStatusURL() {
        // The trailing '?' lets a parameter string be appended directly. sonarId is inserted
        // without encoding.
        return buildBasicURL("v1/users/" + this.sonarId + "/statuses?");
    }

    public String postNotificationURL(String notificationId) {
        return buildBasicURL("v1/notifications/" + notificationId + "?");
    }

    public String postPongURL() {
        return buildBasicURL("v1/userlocations?");
    }

    public String postInviteURL() {
        return buildBasicURL("v1/invites?");
    }

    public String postInstalledAppsURL() {
        return buildBasicURL("users/" + this.sonarId + "/apps?");
    }

    public String postProviderURL() {
        return buildBasicURL("alpha/authorizations.json?");
    }

    public String postDevicesURL() {
        return buildBasicURL("v1/devices");
    }

    /**
     * Returns only the encoded parameter string, not a URL. shout must not be null, because
     * length() is called on it. Example: venue "v1", broadcast false, facebook true and shout ""
     * give "foursquare_venue_id=v1&broadcast=private&facebook=true&auth_token=…&locale=…".
     */
    public String postCheckinMessage(String foursquare_venue_id, boolean broadcast, boolean facebook, boolean twitter, String shout) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("foursquare_venue_id", foursquare_venue_id));
        if (broadcast) {
            params.add(new BasicNameValuePair("broadcast", "public"));
        } else {
            params.add(new BasicNameValuePair("broadcast", "private"));
        }
        // The facebook and twitter pairs are added only when true; a false flag sends no pair at
        // all.
        if (facebook) {
            params.add(new BasicNameValuePair("facebook", "true"));
        }
        if (twitter) {
            params.add(new BasicNameValuePair("twitter", "true"));
        }
        if (shout.length() > 0) {
            params.add(new BasicNameValuePair("shout", shout));
        }
        return buildParams(params);
    }

    public String postStatusMessage(String status) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        // An empty status still yields a string holding only auth_token and locale. A null status
        // throws NullPointerException.
        if (status.length() > 0) {
            params.add(new BasicNameValuePair("status", status));
        }
        return buildParams(params);
    }

    /**
     * The accuracy comes from Location.getAccuracy, which is in meters, and the provider is the
     * location's source name, such as "gps".
     */
    public String postPongMessage(Location location) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("latitude", String.valueOf(location.getLatitude())));
        params.add(new BasicNameValuePair("longitude", String.valueOf(location.getLongitude())));
        params.add(new BasicNameValuePair("horizontal_accuracy", String.valueOf(location.getAccuracy())));
        params.add(new BasicNameValuePair("provider", location.getProvider()));
        return buildParams(params);
    }

    /**
     * The token goes out as sonar_auth_token, and only when set. The NoAuthToken builder keeps a
     * second auth_token pair out. analyticsId is sent under the name analytics_id.
     */
    public String postProviderParams(String provider, String accessToken, String analyticsId) {
        // Pairs are encoded in the order they are added, and locale always comes last.
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("provider", provider));
        if (this.authToken != null) {
            params.add(new BasicNameValuePair("sonar_auth_token", authToken));
        }
        if (analyticsId != null) {
            params.add(new BasicNameValuePair("analytics_id", analyticsId));
        }
        params.add(new BasicNameValuePair("access_token", accessToken));
        return buildParamsNoAuthToken(params);
    }

    /**
     * Result: api + "facebook_permissions.json?auth_token=…&locale=…".
     */
    public String getFacebookPermissionsURL() {
        return buildGetURL("facebook_permissions");
    }

    public String getSelfURL() {
        return buildGetURL("users/self");
    }

    public String getFriendsURL() {
        return buildGetURL("v1/friends");
    }

    /**
     * The useStub pair comes before the auth_token and locale pairs that buildGetURL appends.
     */
    public String getFriendsURLStub() {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("useStub", "true"));
        return buildGetURL("v1/friends", params);
    }

    public String getPlacesURL(double latitude, double longitude) {
        String path = "venues";
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("lat", String.valueOf(latitude)));
        params.add(new BasicNameValuePair("lng", String.valueOf(longitude)));
        return buildGetURL(path, params);
    }

    /**
     * URLEncodedUtils form-encodes the query, so "coffee shop" is sent as query=coffee+shop.
     */
    public String getPlacesURL(double latitude, double longitude, String query) {
        String path = "venues";
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("lat", String.valueOf(latitude)));
        params.add(new BasicNameValuePair("lng", String.valueOf(longitude)));
        params.add(new BasicNameValuePair("query", query));
        return buildGetURL(path, params);
    }

    /**
     * offset is sent unchanged, not multiplied by limit: offset 2 with limit 20 gives
     * offset=2.
     */
    public String getNearbyURL(double latitude, double longitude, int socialDegrees, int limit, int offset) {
        String path = "nearby";
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("lat", String.valueOf(latitude)));
        params.add(new BasicNameValuePair("lng", String.valueOf(longitude)));
        params.add(new BasicNameValuePair("socialDegrees", String.valueOf(socialDegrees)));
        params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        return buildGetURL(path, params);
    }

    /**
     * Same parameters as the other overload, with lat and lng read from the Location, plus
     * venue_first set to "true" or "false" from prioritize.
     */
    public String getNearbyURL(Location location, int socialDegrees, int limit, int offset, boolean prioritize) {
        String path = "nearby";
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("lat", String.valueOf(location.getLatitude())));
        params.add(new BasicNameValuePair("lng", String.valueOf(location.getLongitude())));
        params.add(new BasicNameValuePair("socialDegrees", String.valueOf(socialDegrees)));
        params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        params.add(new BasicNameValuePair("venue_first", String.valueOf(prioritize)));
        return buildGetURL(path, params);
    }

    /**
     * This queries the "users" path, not "venues", filtered by foursquare_venue_id.
     */
    public String getVenueURL(String foursquareId) {
        String path = "users";
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("foursquare_venue_id", foursquareId));
        return buildGetURL(path, params);
    }

    public String getTwitterInfoURL(String userId) {
        String path = "twitter/user";
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        // The stored sonarId is sent as sonar_id; the pair is added even when the value is null.
        params.add(new BasicNameValuePair("sonar_id", this.sonarId));
        params.add(new BasicNameValuePair("user_id", userId));
        return buildGetURL(path, params);
    }

    public String getTwitterTimelineURL(String screenName) {
        String path = "v1/twitter/timeline";
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("sonar_id", this.sonarId));
        params.add(new BasicNameValuePair("screen_name", screenName));
        return buildGetURL(path, params);
    }

    /**
     * Same address as postStatusURL, but here an empty list goes to buildParams, so the result
     * ends with only auth_token and locale.
     */
    public String getStatusURL() {
        String path = "v1/users/" + this.sonarId + "/statuses?";
        return buildBasicURL(path) + buildParams(new LinkedList<NameValuePair>());
    }

    public String getPushNotificationURL(String notificationId) {
        String path = "v1/notifications/" + notificationId + "?";
        return buildBasicURL(path) + buildParams(new LinkedList<NameValuePair>());
    }

    /**
     * Built with buildBasicURL, not buildGetURL, so there is no ".json" suffix; the path supplies
     * its own '?'.
     */
    public String getNotificationsURL(String group, boolean markAllViewed) {
        String path = "v1/notifications?";
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("sonar_id", this.sonarId));
        params.add(new BasicNameValuePair("group", group));
        params.add(new BasicNameValuePair("mark_all_as_viewed", String.valueOf(markAllViewed)));
        return buildBasicURL(path) + buildParams(params);
    }

    /**
     * The sonarId parameter shadows the field, so the argument is used and the stored id is not.
     */
    public String getChatUserURL(String sonarId) {
        String path = "people/" + sonarId + "?";
        return buildBasicURL(path) + buildParams(new LinkedList<NameValuePair>());
    }

    /**
     * Plain concatenation: nothing is added between api and path, and nothing in the path is
     * encoded.
     */
    private String buildBasicURL(String path) {
        return api + path;
    }

    private String buildGetURL(String path) {
        return buildGetURL(path, new LinkedList<NameValuePair>());
    }

    /**
     * Example: path "nearby" gives api + "nearby.json?lat=…&lng=…&…&auth_token=…&locale=…".
     */
    private String buildGetURL(String path, List<NameValuePair> params) {
        return buildBasicURL(path) + ".json?" + buildParams(params);
    }

    /**
     * This mutates the caller's list. BasicNameValuePair equality compares both name and value, so
     * only a pair with the same current token blocks a second one; an auth_token pair holding
     * another value is kept, and a new one is added. Calling this twice on one list adds locale
     * twice.
     */
    public String buildParams(List<NameValuePair> params) {
        BasicNameValuePair storedToken = new BasicNameValuePair("auth_token", authToken);
        if (!params.contains(storedToken))
            params.add(storedToken);
        // The default locale is read on every call, so a later change to it shows up in the next
        // URL built; Locale.toString gives values such as "en_US".
        params.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));
        // The pairs are joined with '&' and form-encoded as UTF-8.
        return URLEncodedUtils.format(params, "utf-8");
    }

    /**
     * Like buildParams, this also appends to the caller's list.
     */
    public String buildParamsNoAuthToken(List<NameValuePair> params) {
        params.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));
        return URLEncodedUtils.format(params, "utf-8");
    }

    /**
     * Example: "a=1; b=2" gives {a=1, b=2}. Keys come out sorted, and a repeated key keeps its
     * last value. A value keeps every '=' after the first, and a segment with no value, such as
     * "a=", gives an empty value. A trailing ';' is harmless.
     */
    public static Map<String, String> parseCookie(String cookieString) {
        Map<String, String> result = new TreeMap<String, String>();
        // An empty string yields one entry with an empty key and an empty value. Segments are
        // trimmed only at their ends, so "a = 1" gives the key "a " and the value " 1".
        String[] pairs = cookieString.split(";");
        for (String pair : pairs) {
            String[] kv = pair.trim().split("=", 2);
            result.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return result;
    }

}
