/*
 * Holds shared string keys in an abstract class that has only constants, so callers reference them
 * statically. Code that writes a value and code that reads it must use the same constant, so
 * changing a string breaks reads of anything written under the old one.
 */
package me.sonar.android.utility;

public abstract class ExtraKeysHelper {

    public final static String KEY_USER = "user";
    public final static String KEY_USER_HASH = "user_hash";


    public static final String KEY_SONAR_CHAT_USER = "sonar_chat_user";

    public static final String KEY_VENUE = "venue";
    public static final String KEY_VENUE_USERS = "venue_users";

    public static final String KEY_FSQ_CONTENT = "fsq_content";
    public static final String KEY_SOCIAL = "social";
    public static final String KEY_STATUS = "status";
    public static final String KEY_SOURCE = "source";

    public static final String KEY_INIT_TAB = "init_tab";

    public static final String KEY_CONTENT = "content";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_TITLE = "title";
    public static final String KEY_URL   = "url";
    public static final String KEY_NAME = "name";
    public static final String KEY_PIC_URL = "pic_url";

    public static final String KEY_FSQ_CALLBACK = "fsq_callback";

    public static final String KEY_PRESENCE_ID = "presence_id";
    public static final String KEY_PROFILE_ID = "profile_id";
    public static final String KEY_PUSH_ID = "push_id";
    public static final String KEY_SONAR_ID = "sonar_id";

    /**
     * THREAD_ID holds the same text as the thread_id column in ChatHelper, but the two are
     * separate literals.
     */
    public static final String KEY_THREAD_ID = "thread_id";
}
