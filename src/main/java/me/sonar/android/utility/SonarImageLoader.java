/*
 * App-wide singleton that binds remote images into ImageViews through an ImageLoader. The loader
 * runs at most 10 concurrent tasks and has a memory cache of one fifth of the device memory class.
 * displayImage falls back to the default resource when there is no URL, the image is loading, it
 * failed, or the bind threw. reset swaps in a fresh loader with the same limits.
 */
package me.sonar.android.utility;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.widget.ImageView;

import com.google.android.imageloader.ImageLoader;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import roboguice.util.Ln;

@Singleton
public class SonarImageLoader {

	private static final int taskLimit = 10;
	
	
	private ImageLoader imageLoader;
	/**
	 * Kept so reset can rebuild the loader with the same cache size.
	 */
	private long maxCacheSize;
	
	
	@Inject
    public SonarImageLoader(Application application) {
		Context appContext = application.getApplicationContext();
    	Ln.d("Initiating "+ this.getClass().getSimpleName());
    	// Integer arithmetic, memory class / 5 and then converted to bytes. A 64 MB class gives 12
    	// MB, since 64/5 rounds down to 12.
    	maxCacheSize = (((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass())/5*1024*1024;
    	Ln.d("Context: " + ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() + "MB");
    	Ln.d("Max cache size: " + (maxCacheSize / 1024 / 1024) + "MB");
    	imageLoader = new ImageLoader(taskLimit, null, null, null, maxCacheSize, null);
   	
    }
	
	public void displayImage(String url, ImageView imageView) {
		displayImage(url, imageView, 0);
	}
	
	public void displayImage(String url, ImageView imageView, int defaultResourceId) {
		if ( url == null ) {
			Ln.d("null url: " + url + " " + imageView + " " + defaultResourceId);
			imageView.setImageResource(defaultResourceId);
		} else {
			try {
				ImageLoader.BindResult result = 
						imageLoader.bind(imageView, url, null);

				if (result == ImageLoader.BindResult.LOADING) {
					imageView.setImageResource(defaultResourceId);
				} else if (result == ImageLoader.BindResult.ERROR) {
					Ln.d("Image error: " + url);
					// Recorded errors are cleared so a later bind of this URL is tried again.
					imageLoader.clearErrors();
					imageView.setImageResource(defaultResourceId);
				} else if (result == ImageLoader.BindResult.OK) {
				}
			} catch(Exception e) {
				Ln.d(e,"Exception in ImageLoader: ");
				imageView.setImageResource(defaultResourceId);
			}
		}
	}
	
	public void preLoad(String url) {
		imageLoader.preload(url);
	}
	
	public void clear() {
		imageLoader.clearErrors();
	}
	
	public void unbind(ImageView imageView) {
		if (imageView != null) {
			imageLoader.unbind(imageView);
		}
	}
	
	/**
	 * Drops everything the old loader cached by replacing it. Views bound to the old loader are
	 * not unbound here.
	 */
	public void reset() {
		imageLoader = new ImageLoader(taskLimit, null, null, null, maxCacheSize, null);
	}
}
