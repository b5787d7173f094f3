/*
 * Collects device, locale, build and location-provider facts and produces two outputs from them: a
 * map of HTTP headers for requests, and a plain-text block for feedback messages. Both outputs
 * call the same getters, so changing a getter changes both. Package info and the telephony service
 * come from the application context captured in the constructor. Preferences, the location manager
 * and the client id are field-injected by RoboGuice, so the header and feedback methods rely on
 * injection having finished.
 */
package me.sonar.android.utility;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.sonar.android.R;

import org.springframework.http.HttpHeaders;

import roboguice.inject.InjectResource;

@Singleton
public class ApplicationMetadataHelper {

    private Context context;
    @Inject PreferencesHelper preferencesHelper;
    @Inject LocationManager mLocationManager;
    @InjectResource(R.string.sonar_client_id)
    String sonarClientId;

    @Inject
    public ApplicationMetadataHelper(Application application) {
        // The application context is kept rather than the passed object, because this singleton
        // outlives any single screen.
        this.context = application.getApplicationContext();
    }

    /**
     * Returns the version name defined in the manifest
     */
    public String getVersionName() {
        // Stays empty if the package lookup throws; any exception is swallowed.
        String versionName = "";
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        return versionName;
    }

    /**
     * Returns the build number define in the manifest
     *
     * -1 gets returned whenever it can't be read
     */
    public int getVersionNumber() {
        // Any failure leaves -1, which then shows up in getUserAgent as "Sonar/-1" and in the
        // X-Sonar-Build header as "-1".
        int versionNo = -1;
        try {
            versionNo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }

        return versionNo;
    }

    /**
     * Returns the current country.
     */
    public String getCountry() {
        Locale locale = Locale.getDefault();
        // The country name is localized to the default locale, for example "United States" for
        // en_US, and is empty when the locale has no country.
        return locale.getDisplayCountry() == null ? "unknown" : locale.getDisplayCountry();
    }

    /**
     * Returns the current language.
     */
    public String getLanguage() {
        Locale locale = Locale.getDefault();
        // The null check is on the language code, but the value returned is its display name, for
        // example "English" for "en".
        return locale.getLanguage() == null ? "unknown" : locale.getDisplayLanguage();
    }

    /**
     * Returns the current model on record.
     */
    public String getModel() {
        return Build.MODEL == null ? "unknown" : Build.MODEL;
    }

    /**
     * Returns the current platform version on record.
     */
    public String getPlatformVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    public String getUserAgent() {
        // For example, versionCode 42 gives "Sonar/42".
        return "Sonar/" + getVersionNumber();
    }

    public void addExtraHeaders(HttpHeaders httpHeaders) {
        Map<String, String> extraHeaders = getExtraHttpHeaders();
        // add appends to any values already present under the same header name rather than
        // replacing them.
        for (String key: extraHeaders.keySet()) {
            httpHeaders.add(key, extraHeaders.get(key));
        }
    }

    public Map<String, String> getExtraHttpHeaders() {
        Map<String, String> httpHeaders = new HashMap<String, String>();

        httpHeaders.put("X-Sonar-Country", getCountry());
        httpHeaders.put("X-Sonar-Model", getModel());
        httpHeaders.put("X-Sonar-PlatformVersion", getPlatformVersion());
        httpHeaders.put("X-Sonar-Platform", "Android");
        httpHeaders.put("X-Sonar-Carrier", getCarrier());

        httpHeaders.put("X-Sonar-Build", String.valueOf(getVersionNumber()));
        httpHeaders.put("X-Sonar-Version", getVersionName());
        httpHeaders.put("X-Sonar-Providers", getProviders());
        httpHeaders.put("X-Sonar-InstallationId", getInstallationId());

        // This is the raw language code such as "en", unlike getLanguage, which returns the
        // display name.
        httpHeaders.put("Accept-Language", Locale.getDefault().getLanguage());

        httpHeaders.put("User-Agent", getUserAgent());
        httpHeaders.put("X-Sonar-ClientId", sonarClientId);

        return httpHeaders;
    }

    public String getInstallationId() {
        return preferencesHelper.getInstallationId();
    }

    public boolean isNetworkProviderEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean isGpsProviderEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isPassiveProviderEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
    }

    public String getCarrier() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    public String getProviders() {
        // Appends one letter and a space per enabled provider in the fixed order g, n, p. GPS and
        // passive on gives "g p ", and none enabled gives "".
        StringBuilder sb = new StringBuilder();

        sb.append(isGpsProviderEnabled() ? "g " : "");
        sb.append(isNetworkProviderEnabled() ? "n " : "");
        sb.append(isPassiveProviderEnabled() ? "p " : "");

        return sb.toString();
    }

    public String getFeedbackString() {
        StringBuilder sb = new StringBuilder();

        // The separator and two leading newlines set the device data apart below whatever text
        // precedes it.
        sb.append("\n\n~ ~ ~ ~ ~");

        sb.append("\ncountry: ");
        sb.append(getCountry());

        sb.append("\nlanguage: ");
        sb.append(getLanguage());

        sb.append("\ncarrier: ");
        sb.append(getCarrier());

        sb.append("\nmodel: ");
        sb.append(getModel());

        sb.append("\nandroid version: ");
        sb.append(getPlatformVersion());

        sb.append("\nbuild: ");
        // For example "1.2.0 (42)", the name followed by the code.
        sb.append(getVersionName()).append(" (").append(getVersionNumber()).append(")");

        sb.append("\nsonar id: ");
        sb.append(preferencesHelper.getSonarId());

        sb.append("\nproviders: ");
        sb.append(getProviders());

        return sb.toString();
    }
}
