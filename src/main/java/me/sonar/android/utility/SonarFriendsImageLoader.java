/*
 * App-wide singleton that binds remote images into ImageViews through an ImageLoader. The loader
 * runs at most 6 concurrent tasks and has a memory cache sized from the device memory class.
 * displayImage shows the default resource whenever the image is not ready: no URL, still loading,
 * failed, or an exception was thrown. preLoad, clear and unbind pass straight to the loader.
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
public class SonarFriendsImageLoader {

	private static final int taskLimit = 6;
	
	
	private ImageLoader imageLoader;
	
	
	
	@Inject
    public SonarFriendsImageLoader(Application application) {
		Context appContext = application.getApplicationContext();
    	Ln.d("Initiating "+ this.getClass().getSimpleName());
    	// Integer arithmetic, memory class / 16 and then converted to bytes. A 64 MB class gives 4
    	// MB, and any class under 16 MB gives 0.
    	long maxCacheSize = (((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass())/16*1024*1024;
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

				// LOADING means the image arrives later, so the default stays in place until then.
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
}
