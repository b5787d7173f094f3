/*
 * Keeps one value at a time. clearAndPut empties the cache before each put, so get returns null
 * for any key but the last one stored.
 */
package me.sonar.android.utility;

import android.support.v4.util.LruCache;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import roboguice.util.Ln;

@Singleton
public class BaseCache<T> {

    /**
     * LruCache's default sizeOf counts each entry as 1, so this caps the number of entries, not
     * bytes.
     */
    private static final int cacheMaxSize = 1024 * 1024 * 2;
    private LruCache<String, T> cache;

    @Inject
    public BaseCache() {
        Ln.d("Initiating " + getClass().getSimpleName());
        cache = new LruCache<String, T>(cacheMaxSize);
    }

    public void clearAndPut(String key, T value) {
        cache.evictAll();
        cache.put(key, value);
    }

    public T get(String key) {
        return cache.get(key);
    }

    public void clearAll() {
        cache.evictAll();
    }
}
