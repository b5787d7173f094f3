/*
 * App-wide LruCache of VenueUsers by id, used as a store holding at most one entry.
 */
package me.sonar.android.utility;

import android.support.v4.util.LruCache;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import me.sonar.android.model.VenueUsers;

import roboguice.util.Ln;

@Singleton
public class VenueUsersCache {

/**
 * No sizeOf override, so LruCache counts entries: this is a limit of 1048576 entries, not bytes.
 */
private static final int cacheMaxSize = 1024*1024;
	
	private LruCache<String,VenueUsers> cache;	
	@Inject
	public VenueUsersCache(){
		Ln.d("Initiating "+ this.getClass().getSimpleName());
		this.cache = new LruCache<String, VenueUsers>(cacheMaxSize);
	}

	
	/**
	 * Evicts everything first, so afterwards get returns null for any id other than this one.
	 */
	public void clearAndPut(String id, VenueUsers venueUsers) {
		this.cache.evictAll();
		this.cache.put(id,venueUsers);
	}
	
	public VenueUsers get(String id){
		return	this.cache.get(id);
	}
}
