/*
 * Contract for finding a recent location, receiving a later fresh fix, and cancelling that
 * request.
 */
package me.sonar.android.utility;

import android.location.Location;
import android.location.LocationListener;

public interface ILastLocationFinder 
{
	public Location getLastBestLocation(int minDistance, long minTime);
	public void setChangedLocationListener(LocationListener locationListener);
	public void cancel();
}
