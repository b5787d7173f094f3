/*
 * Picks the best location from LocationHelper and posts it form-encoded to the pong URL. The task
 * returns true only when the post completed without throwing. A successful post stores the
 * location as the last pong and resets the significant-post state. A failed post saves the
 * location as an implicit pong instead. onSuccess then clears the stored locations, or with debug
 * visibility only marks them inactive, and only when the post succeeded.
 */
package me.sonar.android.async;

import android.content.Context;
import android.location.Location;

import com.google.inject.Inject;

import me.sonar.android.connection.SonarURL;
import me.sonar.android.model.PongType;
import me.sonar.android.utility.AnalyticsHelper;
import me.sonar.android.utility.LocationHelper;
import me.sonar.android.utility.PreferencesHelper;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestOperations;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class AsyncPong extends RoboAsyncTask<Boolean> 
{
	@Inject PreferencesHelper preferencesHelper;
  @Inject LocationHelper locationHelper;
	@Inject SonarURL sonarURL;
  @Inject RestOperations restTemplate;
  @Inject AnalyticsHelper analyticsHelper;

  public AsyncPong(Context context)
	{
		super(context);
	}

	@Override
	public Boolean call() throws Exception
	{
    Location locationToPong = locationHelper.findBestLocation();
    Ln.d("AsyncPong:: Best Location computed: " + locationToPong);

    // default is false i.e. we didnt pong
    boolean pongResult = false;

    // A latitude or longitude of exactly zero counts as unusable, so a fix on either zero line is
    // never posted.
    if (locationToPong != null && locationToPong.getLatitude() != 0 && locationToPong.getLongitude() !=0 ) {
      // ok, we have a usable location, lets send that to the server
      try {
        // Any exception from the lookup or the post, not only HTTP errors, is caught below and
        // turns into the implicit-pong path.
        postToServer(locationToPong);

        // we must have pinged server successfully
        pongResult = true;
      } catch (Exception e) {
        Ln.e(e, "AsyncPong:: error posting pong to server for location: " + locationToPong);
        // keep the location as an implicit pong
        locationHelper.saveLocation(locationToPong, PongType.implicit);
        pongResult = false;
      }

    } else {
      Ln.e("AsyncPong:: Not going to send pong to server as pong is either bad or null");
    }

    return pongResult;
	}

  private void postToServer(Location locationToPong) {
    Ln.d("Posting to server: " + locationToPong);

    String URL = sonarURL.postPongURL();
    String MESSAGE = sonarURL.postPongMessage(locationToPong);
    Ln.d(URL + MESSAGE);

    HttpHeaders requestHeaders = new HttpHeaders();
    requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    HttpEntity<String> requestEntity = new HttpEntity<String>(MESSAGE, requestHeaders);

    // The response body is not used. Reaching the lines after this call is what marks the post as
    // successful.
    restTemplate.postForObject(
              URL,
              requestEntity,
              String.class
    );

    // These run only after postForObject returns without throwing, so a failed post leaves the
    // last pong and the significant-post state unchanged.
    preferencesHelper.setLastPong(locationToPong);
    preferencesHelper.setSignificantPostState(false);
  }

	@Override
	protected void onPreExecute() throws Exception
	{
		super.onPreExecute();
	}

@Override
public void onSuccess(Boolean success) throws Exception {
  super.onSuccess(success);
  // call always returns a non-null Boolean, so this unboxing cannot fail.
  if (success) {
    Ln.d("AsyncPong was successful, so clearing out all pongs!");

    // with debug visibility on, the locations are kept but marked as inactive
    // otherwise the locations are cleared out
    if (preferencesHelper.getFeatureDebugVisiblity()) {
      locationHelper.markLocationsInactive();
    } else {
      locationHelper.clearLocations();
    }
  } else {
    Ln.e("Not clearing out locations database, as Pong failed");
  }
}
}
