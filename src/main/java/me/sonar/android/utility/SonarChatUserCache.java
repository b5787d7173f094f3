/*
 * App-wide singleton cache of IBaseUser entries; all behaviour comes from BaseCache.
 */
package me.sonar.android.utility;

import com.google.inject.Singleton;

import me.sonar.android.model.IBaseUser;

@Singleton
public class SonarChatUserCache extends BaseCache<IBaseUser>{
	
	public SonarChatUserCache(){}
	
	
}
