/*
 * App-wide LruCache of users by id, used as a store holding at most one entry.
 */
package me.sonar.android.utility;

import android.support.v4.util.LruCache;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import me.sonar.android.model.User;

import roboguice.util.Ln;

@Singleton
public class UserCache {
	
	/**
	 * No sizeOf override, so LruCache counts entries: this is a limit of 524288 users, not bytes.
	 */
	private static final int cacheMaxSize = 512*1024;
	
	private LruCache<String,User> cache;
	
	
	@Inject
	public UserCache(){
		Ln.d("Initiating "+ this.getClass().getSimpleName());
		this.cache = new LruCache<String, User>(cacheMaxSize);
	}

	
	/**
	 * Evicts everything first, so afterwards get finds only this one user.
	 */
	public void clearAndPut(String id, User user) {
		this.cache.evictAll();
		this.cache.put(id,user);
	}
	
	public User get(String id){
		return	this.cache.get(id);
	}	
}
