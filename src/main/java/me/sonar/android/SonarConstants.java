/*
 * Holds app-wide static flags and string keys. DEVELOPER_MODE starts from the build's DEBUG flag.
 * The SUPPORTS_* flags compare the running SDK level with named platform versions once, at class
 * load. The nested Analytics class groups event and attribute names, and Resources sit in a static
 * field marked for injection.
 */
package me.sonar.android;

import android.content.res.Resources;
import android.os.Build;

import com.google.inject.Inject;

public class SonarConstants {

    public final static String ROBOGUICE_MODULE_PACKAGE = "me.sonar.android";

    /**
     * Not final, so it can be changed at runtime; SonarApplication reads it in onCreate to decide
     * on StrictMode.
     */
    public static boolean DEVELOPER_MODE = BuildConfig.DEBUG;

    /**
     * For example, on API level 10 the Gingerbread, Froyo and Eclair flags are true and Honeycomb
     * is false.
     */
    public static boolean SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    public static boolean SUPPORTS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    public static boolean SUPPORTS_FROYO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    public static boolean SUPPORTS_ECLAIR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;

    public static final String DEVICES_ID = "DEVICES_ID";
    public class Analytics {
        public static final String MODAL_ACTION = "modal_action";
        public static final String UI_ACTION = "ui_action";
        public static final String RATE_APP = "rate_app";
        public static final String SUGGEST_IMPROVEMENTS = "Suggest Improvements";
        public static final String TYPE = "Type";
        public static final String SERVICE = "service";
        public static final String SOCIAL_NETWORK = "social_network";
        public static final String AUTHORIZATIONS = "authorizations";
        public static final String ACTION = "Action";
        public static final String PERMISSIONS = "facebook_permissions";
        public static final String ACCEPT = "Accept";
        public static final String DENY = "Deny";
        public static final String NOTIFICATIONS = "notifications";
        public static final String REAUTH = "re-auth";
    }

    /**
     * Guice fills a static field only when static injection is requested for this class.
     */
    @Inject
    static Resources res;


}
