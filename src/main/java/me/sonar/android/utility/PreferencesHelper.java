/*
 * Persists the app's user profile, per-provider social credentials, location and velocity samples,
 * and assorted flags in one SharedPreferences store, as typed getters and setters over fixed
 * string keys. Setters stage values on a single shared editor and commit at once, so each call is
 * written on its own and a batch of setters is not atomic. Some getters derive values: the last
 * check-in expires after an hour, "time since" methods subtract stored timestamps from the current
 * clock, and the installation id is generated and cached on first read. updatePreferences copies a
 * whole Self profile into the store and can then fire a ServiceConnectedEvent.
 */
package me.sonar.android.utility;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.provider.Settings;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

import me.sonar.android.R;
import me.sonar.android.async.event.ServiceConnectedEvent;
import me.sonar.android.model.Self;
import me.sonar.android.model.SelfAuthorization;
import me.sonar.android.model.Social;

import org.springframework.util.StringUtils;

import roboguice.event.EventManager;
import roboguice.inject.InjectResource;
import roboguice.util.Ln;

/**
 * One instance is shared through injection, so every caller writes through the same editor and
 * sees the same stored keys.
 */
@Singleton
public class PreferencesHelper {
  private static final String  FEAT_DEBUG_STRING = "debugging";
  private static final String  VISIBLE_STRING    = "visible";
  private static final String  DEVICE_ID         = "device_id";
  private static final String  INSTALLATION_ID   = "installation_id";
  private        final String  FIRST             = "first";
  private        final String  FIRST_SIGNUP      = "first_signup";
  private        final String  AUTH_TOKEN        = "auth_token";
  private        final String  LAST_CHECKIN      = "last_checkin_location";
  private        final String  LAST_CHECKIN_TIME = "last_checkin_time";
  /**
   * Suffixes are appended to a provider's string form to give each Social provider its own share,
   * connected, token, secret, expiry and validity keys.
   */
  private        final String  SHARE_SUFFIX      = "_share";
  private        final String  CONNECTED_SUFFIX  = "_connected";
  private        final String  TOKEN_SUFFIX      = "_token";
  private        final String  SECRET_SUFFIX     = "_secret";
  private        final String  EXPIRES_SUFFIX    = "_expires";
  private        final String  VALID_SUFFIX      = "_valid";
  private        final String  INVALID_REASON    = "_invalid_reason";
  private        final String  SONARID           = "sonar_id";
  private        final String  NAME              = "name";
  private        final String  EMAIL             = "email";
  private        final String  PHOTO_URL         = "photo_url";
  private        final String  STATUS_MSG        = "status_message";
  private        final String  LAST_LOCATION_TIME    = "last_location_time";
  private        final String  LAST_PONG_TIME        = "last_pong_time";
  private        final String  ANALYTICS_ID          = "analytics_id";
  private        final String  SIGNIFICANT_POST_START_TIME = "significant_post_start_time";
  private        final String  SIGNIFICANT_POST_STATE      = "significant_post_state";
  private        final String  VELOCITY_DIST         = "velocity_dist";
  private        final String  VELOCITY_TIME         = "velocity_time";
  private        final String  INIT_VELOCITY         = "init_velocity";
  private        final String  INSTANT_VELOCITY      = "instant_velocity";
  private        final String  PONG_LAT              = "pong_lat";
  private        final String  PONG_LNG              = "pong_lng";
  private        final String  PONG_ACC              = "pong_acc";
  private        final String  LOC_LAT               = "loc_lat";
  private        final String  LOC_LNG               = "loc_lng";
  private        final String  LOC_ACC               = "loc_acc";
  private        final String  LOC_LAT_SECOND        = "loc_lat_second";
  private        final String  LOC_LNG_SECOND        = "loc_lng_second";
  private        final String  LOC_ACC_SECOND        = "loc_acc_second";
  private        final String  FEAT_DEBUG_VIS        = "feature_debug_visibility";
  private        final String  SAVE_PONGS            = "save_pongs";
  private        final String  METRIC_MILES          = "metric_miles";
  private        final String  PRESENCE_ENABLED      = "sonar_presence";
  private        final String  RATE_NO_SHOW          = "rate_no_show";
  private        final String  RATE_LAUNCH_COUNT     = "rate_launch_count";
  private        final String  SPINNER_STATE         = "spinner_state";
  /**
   * Obtained once in the constructor and reused by every setter; values staged on it stay pending
   * until the next commit from any method.
   */
  private final SharedPreferences.Editor                    editor;
  @Inject private SharedPreferences                         sharedPreferences;
  @Inject private EventManager                              eventManager;
  @Inject private Application                               application;
  /**
   * Returned by getStatus when no status message has been stored.
   */
  @InjectResource(R.string.status_default)     String statusDefaultString;
  /**
   * One hour in milliseconds, the age after which getLastCheckIn stops returning the stored
   * check-in.
   */
  private final static Long MAXTIME = 3600000L;

  @Inject
  public PreferencesHelper(final SharedPreferences sharedPreferences) {
    Ln.d("Initiating " + this.getClass().getSimpleName());
    // The editor comes from the constructor argument, while reads go through the field-injected
    // sharedPreferences.
    this.editor = sharedPreferences.edit();
  }

  /**
   * Removes every key, including the installation id and the first-time flag, so the next
   * getInstallationId call generates a new id.
   */
  public void wipe() {
    editor.clear();
    editor.commit();
  }

  public boolean isFirstTime() {
    // Defaults to true, so a fresh store reports first time until setFirstTime writes false.
    return sharedPreferences.getBoolean(FIRST, true);
  }

  public void setFirstTime() {
    editor.putBoolean(FIRST, false);
    editor.commit();
  }

  public String getAuthToken() {
    return sharedPreferences.getString(AUTH_TOKEN, null);
  }

  public void setAuthToken(final String authToken) {
    editor.putString(AUTH_TOKEN, authToken);
    editor.commit();
  }

  public boolean getFirstTimeSignup() {
    return sharedPreferences.getBoolean(FIRST_SIGNUP, false);
  }

  public void setFirstTimeSignup(final boolean bool) {
    editor.putBoolean(FIRST_SIGNUP, bool);
    editor.commit();
  }

  public String getSonarId() {
    return sharedPreferences.getString(SONARID, null);
  }

  public void setSonarId(final String sonarId) {
    editor.putString(SONARID, sonarId);
    editor.commit();
  }

  public String getStatus() {
    return sharedPreferences.getString(STATUS_MSG, statusDefaultString);
  }

  public void setStatus(final String statusMsg) {
    editor.putString(STATUS_MSG, statusMsg);
    editor.commit();
  }

  public String getPhotoURL() {
    return sharedPreferences.getString(PHOTO_URL, null);
  }

  public void setPhotoURL(final String photoUrl) {
    editor.putString(PHOTO_URL, photoUrl);
    editor.commit();
  }

  public String getName() {
    return sharedPreferences.getString(NAME, null);
  }

  public void setName(final String name) {
    editor.putString(NAME, name);
    editor.commit();
  }

  public String getEmail() {
    return sharedPreferences.getString(EMAIL, null);
  }

  public void setEmail(final String email) {
    editor.putString(EMAIL, email);
    editor.commit();
  }

  public String getLastCheckIn() {
    // A missing timestamp reads as 0, so the elapsed time equals the current epoch millis and the
    // check-in counts as expired.
    final long last = sharedPreferences.getLong(LAST_CHECKIN_TIME, 0);
    // Example: stored at 1,000 and read at 3,601,001 gives 3,600,001 ms, which exceeds MAXTIME and
    // returns null; at 3,601,000 the difference equals MAXTIME and the check-in is still returned.
    if ((System.currentTimeMillis() - last) > MAXTIME) {
      return null;
    }
    return sharedPreferences.getString(LAST_CHECKIN, null);
  }

  public void setLastCheckIn(final String checkin) {
    editor.putString(LAST_CHECKIN, checkin);
    // The check-in and its timestamp are committed together, so the age test in getLastCheckIn
    // always refers to this value.
    editor.putLong(LAST_CHECKIN_TIME, System.currentTimeMillis());
    editor.commit();
  }

  public boolean getProviderShare(final Social provider) {
    // Sharing defaults to on for a provider that has never been set.
    return sharedPreferences.getBoolean(provider + SHARE_SUFFIX, true);
  }

  public void setProviderShare(final Social provider, final boolean share) {
    editor.putBoolean(provider + SHARE_SUFFIX, share);
    editor.commit();
  }

  public boolean getProviderConnected(final Social provider) {
    return sharedPreferences.getBoolean(provider + CONNECTED_SUFFIX, false);
  }

  public void setProviderConnected(final Social provider, final boolean connected) {
    editor.putBoolean(provider + CONNECTED_SUFFIX, connected);
    editor.commit();
  }

  /**
   * Counts the enum values whose connected flag is true; providers never written count as
   * disconnected.
   */
  public int getProviderConnectedCount() {
    int count = 0;
    for (final Social provider : Social.values()) {
      if (this.getProviderConnected(provider)) {
        count++;
      }
    }
    return count;
  }

  public String getProviderToken(final Social provider) {
    return sharedPreferences.getString(provider + TOKEN_SUFFIX, null);
  }

  public void setProviderToken(final Social provider, final String token) {
    editor.putString(provider + TOKEN_SUFFIX, token);
    editor.commit();
  }

  public String getProviderSecret(final Social provider) {
    return sharedPreferences.getString(provider + SECRET_SUFFIX, null);
  }

  public void setProviderSecret(final Social provider, final String secret) {
    editor.putString(provider + SECRET_SUFFIX, secret);
    editor.commit();
  }

  public long getProviderExpires(final Social provider) {
    return sharedPreferences.getLong(provider + EXPIRES_SUFFIX, 0);
  }

  public void setProviderExpires(final Social provider, final long expiresTime) {
    editor.putLong(provider + EXPIRES_SUFFIX, expiresTime);
    editor.commit();
  }

  public boolean isProviderValid(final Social provider) {
    // A provider never marked otherwise is reported valid.
    return sharedPreferences.getBoolean(provider + VALID_SUFFIX, true);
  }

  public void setProviderValid(final Social provider, final boolean b) {
    editor.putBoolean(provider + VALID_SUFFIX, b);
    editor.commit();
  }

  public String getProviderInvalidReason(final Social provider) {
    return sharedPreferences.getString(provider + INVALID_REASON, null);
  }

  public void setProviderInvalidReason(final Social provider,final String reason) {
    editor.putString(provider + INVALID_REASON, reason);
    editor.commit();
  }

  public long getLastLocationTime() {
    return sharedPreferences.getLong(LAST_LOCATION_TIME, 0);
  }

  public void setLastLocationTime(final long time) {
    editor.putLong(LAST_LOCATION_TIME, time);
    editor.commit();
  }

  public long getTimeSinceLastLocationUpdate() {
    // With no stored time this returns the full current epoch millis, a very large age rather than
    // zero.
    return System.currentTimeMillis() - sharedPreferences.getLong(LAST_LOCATION_TIME, 0);
  }

  public long getLastPongTime() {
    return sharedPreferences.getLong(LAST_PONG_TIME, 0);
  }

  private void setLastPongTime(final long time) {
    editor.putLong(LAST_PONG_TIME, time);
    editor.commit();
  }

  public long getTimeSinceLastPong() {
    return System.currentTimeMillis() - getLastPongTime();
  }

  /**
   * Coordinates are stored as floats, so they keep less precision than setLastLocation, which
   * stores them as strings.
   */
  public void setLastPong(final Location loc) {
    this.editor.putFloat(PONG_LAT, (float) loc.getLatitude());
    this.editor.putFloat(PONG_LNG, (float) loc.getLongitude());
    this.editor.putFloat(PONG_ACC, loc.getAccuracy());
    // setLastPongTime commits internally, which already writes the three staged floats; the commit
    // below then finds nothing new.
    this.setLastPongTime(System.currentTimeMillis());
    this.editor.commit();
  }

  public Location getLastPong() {
    // Never returns null: with nothing stored the Location has latitude, longitude and accuracy of
    // 0.
    final Location loc = new Location("sonar");
    loc.setLatitude(sharedPreferences.getFloat(PONG_LAT, 0.0F));
    loc.setLongitude(sharedPreferences.getFloat(PONG_LNG, 0.0F));
    loc.setAccuracy(sharedPreferences.getFloat(PONG_ACC, 0.0F));
    return loc;
  }

  public long getSignificantPostStartTime() {
    // Falls back to the last location time, which itself falls back to 0, when no start time has
    // been set.
    return sharedPreferences.getLong(SIGNIFICANT_POST_START_TIME, getLastLocationTime());
  }

  public void setSignificantPostStartTime(final long time) {
    editor.putLong(SIGNIFICANT_POST_START_TIME, time);
    editor.commit();
  }

  public long getTimeSinceSignificantPostStart() {
    // Uses the same fallback chain as getSignificantPostStartTime before subtracting from the
    // current time.
    return System.currentTimeMillis() - sharedPreferences.getLong(SIGNIFICANT_POST_START_TIME, getLastLocationTime());
  }

  public boolean getSignificantPostState() {
    return sharedPreferences.getBoolean(SIGNIFICANT_POST_STATE, false);
  }

  public void setSignificantPostState(final boolean state) {
    editor.putBoolean(SIGNIFICANT_POST_STATE, state);
    editor.commit();
  }

  /**
   * Synchronized so two concurrent calls cannot both read the same previous location and lose one
   * shift; other methods here are not synchronized.
   */
  public synchronized void setLastLocation(final Location location) {
    if (location != null) {
      // The current last location is moved into the second slot before being overwritten, keeping
      // a two-entry history.
      final Location previousLastLoc = getLastLocation();
      if (previousLastLoc != null) {
        setSecondLastLocation(previousLastLoc);
      }
      // Latitude and longitude go in as strings so the full double value survives, which a float
      // preference would truncate.
      editor.putString(LOC_LAT, String.valueOf(location.getLatitude()));
      editor.putString(LOC_LNG, String.valueOf(location.getLongitude()));
      editor.putFloat(LOC_ACC, location.getAccuracy());
      editor.commit();
    }
  }

  /**
   * Returns null unless both coordinate strings exist; accuracy alone may be missing and then
   * reads as 0.
   */
  public Location getLastLocation() {
    final Location loc = new Location("sonar");
    final String latitude = sharedPreferences.getString(LOC_LAT, null);
    final String longitude = sharedPreferences.getString(LOC_LNG, null);
    if ((latitude != null) && (longitude != null)) {
      loc.setLatitude(Double.parseDouble(latitude));
      loc.setLongitude(Double.parseDouble(longitude));
      loc.setAccuracy(sharedPreferences.getFloat(LOC_ACC, 0F));
    } else {
      return null;
    }
    return loc;
  }

  /**
   * Called only from setLastLocation, and commits on its own before the newer location is staged.
   */
  private void setSecondLastLocation(final Location location) {
    if (location != null) {
      editor.putString(LOC_LAT_SECOND, String.valueOf(location.getLatitude()));
      editor.putString(LOC_LNG_SECOND, String.valueOf(location.getLongitude()));
      editor.putFloat(LOC_ACC_SECOND, location.getAccuracy());
      editor.commit();
    }
  }

  /**
   * Same null rule as getLastLocation, applied to the second-slot keys.
   */
  public Location getSecondLastLocation() {
    final Location loc = new Location("sonar");
    final String latitude = sharedPreferences.getString(LOC_LAT_SECOND, null);
    final String longitude = sharedPreferences.getString(LOC_LNG_SECOND, null);
    if ((latitude != null) && (longitude != null)) {
      loc.setLatitude(Double.parseDouble(latitude));
      loc.setLongitude(Double.parseDouble(longitude));
      loc.setAccuracy(sharedPreferences.getFloat(LOC_ACC_SECOND, 0F));
    } else {
      return null;
    }
    return loc;
  }

  public void setInitialVelocity(final float initVel) {
    editor.putFloat(INIT_VELOCITY, initVel);
    editor.commit();
  }

  public void setVelocity(final float dist, final long time) {
    editor.putFloat(VELOCITY_DIST, dist);
    editor.putLong(VELOCITY_TIME, time);
    editor.commit();
  }

  public float getVelocityDist() {
    return sharedPreferences.getFloat(VELOCITY_DIST, 0F);
  }

  public long getVelocityTime() {
    return sharedPreferences.getLong(VELOCITY_TIME, 0L);
  }

  public float getVelocity() {
    // Float divided by long gives float division, so with no stored time the result is Infinity or
    // NaN rather than an exception.
    return getVelocityDist() / getVelocityTime();
  }

  public float getInitialVelocity() {
    return sharedPreferences.getFloat(INIT_VELOCITY, 0F);
  }

  public float getInstantaneousVelocity() {
    return sharedPreferences.getFloat(INSTANT_VELOCITY, 0F);
  }

  public void setInstantaneousVelocity(final float vel) {
    editor.putFloat(INSTANT_VELOCITY, vel);
    editor.commit();
  }

  /**
   * Each call reads the whole text and writes it back longer; lines are prefixed with a newline,
   * so "a" appended to an empty log yields "\na".
   */
  public void addToLog(final String line) {
    final String current = sharedPreferences.getString("secret_sonar_log", "");
    editor.putString("secret_sonar_log", current + "\n" + line);
    editor.commit();
  }

  public String getLog() {
    return sharedPreferences.getString("secret_sonar_log", "");
  }

  public void setFeatureDebugVisibility(final boolean available) {
    Ln.d("Settings debug tool availability: " + available);
    this.editor.putBoolean(FEAT_DEBUG_VIS, available);
    this.editor.commit();
  }

  public boolean getFeatureDebugVisiblity() {
    return this.sharedPreferences.getBoolean(FEAT_DEBUG_VIS, false);
  }

  public void setSavePongs(final boolean savePongs) {
    Ln.d("Settings save pongs variable: " + savePongs);
    this.editor.putBoolean(SAVE_PONGS, savePongs);
    this.editor.commit();
  }

  public boolean getSavePongs() {
    return this.sharedPreferences.getBoolean(SAVE_PONGS, false);
  }

  public void setUseMiles(final boolean milesOrKm) {
    this.editor.putBoolean(METRIC_MILES, milesOrKm);
    this.editor.commit();
  }

  public boolean getUseMiles() {
    // Miles are the default when no unit choice has been saved.
    return this.sharedPreferences.getBoolean(METRIC_MILES, true);
  }

  public void setRateNoShow(final boolean state) {
    this.editor.putBoolean(RATE_NO_SHOW, state);
    this.editor.commit();
  }

  public boolean getRateNoShow() {
    return this.sharedPreferences.getBoolean(RATE_NO_SHOW, false);
  }

  public void setRateLaunchCount(final int count) {
    this.editor.putInt(RATE_LAUNCH_COUNT, count);
    this.editor.commit();
  }

  public void resetRateLaunchCount() {
    this.editor.putInt(RATE_LAUNCH_COUNT, 0);
    this.editor.commit();
  }

  public void incrementRateLaunchCount() {
    // Read, increment and write are separate steps, so a count never set goes from 0 to 1.
    this.editor.putInt(RATE_LAUNCH_COUNT, sharedPreferences.getInt(RATE_LAUNCH_COUNT,0) + 1);
    this.editor.commit();
  }

  public int getRateLaunchCount() {
    return this.sharedPreferences.getInt(RATE_LAUNCH_COUNT,0);
  }

  public void setPresence(final boolean enabled) {
    this.editor.putBoolean(PRESENCE_ENABLED, enabled);
    this.editor.commit();
  }

  public void togglePresence() {
    // Inverts using the same default of true as getPresence, so the first toggle on a fresh store
    // turns presence off.
    this.editor.putBoolean(PRESENCE_ENABLED, !sharedPreferences.getBoolean(PRESENCE_ENABLED, true));
    this.editor.commit();
  }

  public boolean getPresence() {
    return this.sharedPreferences.getBoolean(PRESENCE_ENABLED,true);
  }

  public void setSpinnerState(final int state) {
    this.editor.putInt(SPINNER_STATE, state);
    this.editor.commit();
  }

  public int getSpinnerState() {
    return this.sharedPreferences.getInt(SPINNER_STATE, 0);
  }

  public void setAnalyticsId(final String analyticsId){
    this.editor.putString(ANALYTICS_ID, analyticsId);
    this.editor.commit();
  }

  public String getAnalyticsId(){
    return this.sharedPreferences.getString(ANALYTICS_ID, null);
  }

  public void setInstallationId(final String installationId) {
    this.editor.putString(INSTALLATION_ID, installationId);
    this.editor.commit();
  }

  public String getInstallationId() {
    // The id is generated only when absent and then stored, so later calls return the cached value
    // even if the sonar id changes afterwards.
    String installationId = this.sharedPreferences.getString(INSTALLATION_ID, null);
    if (installationId == null) {
      String androidId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
      installationId = calculateInstallationId(androidId);
      this.setInstallationId(installationId);
    }
    return installationId;
  }

  public void setDeviceId(final String deviceId) {
    this.editor.putString(DEVICE_ID, deviceId);
    this.editor.commit();
  }

  public String getDeviceId() {
    // Unlike most string getters here, a missing device id reads as an empty string instead of
    // null.
    return this.sharedPreferences.getString(DEVICE_ID, "");
  }

  /**
   * Builds "<hash or UUID>:<sonar id>", using the literal "sonarId" when no sonar id is stored
   * yet; for example an Android id hashes to 32 hex characters and is joined to the stored sonar
   * id with a colon.
   */
  private String calculateInstallationId(String androidId) {
    String installationId;
    // A null, empty or whitespace-only Android id falls back to a random UUID, so such devices get
    // a different id after each wipe.
    if (androidId == null || StringUtils.trimAllWhitespace(androidId).length() <= 0) {
      installationId = UUID.randomUUID().toString();
    } else {
      installationId = md5(androidId);
    }
    String sonarId = this.getSonarId();
    if (sonarId == null) {
      sonarId = "sonarId";
    }
    return installationId + ":" + sonarId;
  }

  /**
   * Returns the lowercase hex MD5 of the string's default-charset bytes; if MD5 is unavailable the
   * input is returned unchanged.
   */
  public String md5(String installationId) {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("MD5");
      digest.update(installationId.getBytes());
      byte[] messageDigest = digest.digest();
      // Create Hex String
      StringBuffer hexString = new StringBuffer();
      for (int i=0; i < messageDigest.length; i += 1) {
        // Masking with 0xFF turns the signed byte into 0 to 255, so -1 prints as "ff"; %02x pads
        // small values, so 10 prints as "0a".
        hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
      }
      installationId = hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      Ln.d("No MD5 algorithm available");
    }
    return installationId;

  }

  public void updatePreferences(Self self) {
    this.updatePreferences(self, null);
  }

  /**
   * Each setter commits separately, so the profile is written through several commits, not as one
   * atomic update.
   */
  public void updatePreferences(Self self, Social serviceConnected) {
    setSonarId(self.getSonarId());
    setName(self.getName());
    setEmail(self.getEmail());
    setStatus(self.getStatusMessage());
    setPhotoURL(self.getPhotoUrl());
    setAnalyticsId(self.getAnalyticsId());
    // Requires the features map to hold a map under "debugging" whose "visible" entry is a
    // Boolean; a missing entry fails on the cast or on unboxing.
    setFeatureDebugVisibility((Boolean) ((Map) self.getFeatures().get(FEAT_DEBUG_STRING)).get(VISIBLE_STRING));
    // All four providers are reset to disconnected first, so only those listed in the
    // authorizations end up connected; their tokens and secrets are not cleared.
    setProviderConnected(Social.FACEBOOK,false);
    setProviderConnected(Social.LINKEDIN,false);
    setProviderConnected(Social.TWITTER,false);
    setProviderConnected(Social.FOURSQUARE,false);
    for (SelfAuthorization selfAuthorization : self.getAuthorizations()) {
      Social provider = selfAuthorization.getProvider();
      setProviderConnected(provider, true);
      setProviderToken(provider, selfAuthorization.getToken());
      setProviderSecret(provider, selfAuthorization.getSecret());
      setProviderValid(provider, selfAuthorization.isValid());
      setProviderInvalidReason(provider, selfAuthorization.getInvalidReason());
    }
    // The event fires only after every value is written, so listeners read the updated
    // preferences.
    if (serviceConnected != null) {
      eventManager.fire(new ServiceConnectedEvent(serviceConnected));
    }
  }
}
