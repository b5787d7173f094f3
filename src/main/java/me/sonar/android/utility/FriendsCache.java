/*
 * Keeps the last list of users under a single key. clearAndPut empties the cache before each put,
 * so only one list is held, and any other key returns null.
 */
package me.sonar.android.utility;

import android.support.v4.util.LruCache;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import me.sonar.android.model.User;

import roboguice.util.Ln;

@Singleton
public class FriendsCache {

    /**
     * Default sizeOf counts entries, so this caps entries rather than bytes, and one-entry use
     * never reaches it.
     */
    private static final int cacheMaxSize = 1024 * 1024 * 2;
    private LruCache<String, List<User>> cache;

    @Inject
    public FriendsCache() {
        Ln.d("Initiating " + getClass().getSimpleName());
        cache = new LruCache<String, List<User>>(cacheMaxSize);
    }

    public void clearAndPut(String key, List<User> value) {
        cache.evictAll();
        cache.put(key, value);
    }

    public List<User> get(String key) {
        return cache.get(key);
    }

    public void clearAll() {
        cache.evictAll();
    }
}
