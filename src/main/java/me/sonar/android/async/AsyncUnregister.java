/*
 * Deletes this device's record on the server and then unregisters the device from GCM. call()
 * builds the device URL from the devices base URL, the device id and the auth token as a query
 * parameter, then sends an HTTP DELETE and returns the body. onSuccess then unregisters from GCM
 * and clears the registered-on-server flag.
 */
package me.sonar.android.async;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;

import me.sonar.android.connection.SonarURL;
import me.sonar.android.model.Device;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestOperations;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class AsyncUnregister extends RoboAsyncTask<Device> {

	@Inject RestOperations restTemplate;
	@Inject SonarURL sonarURL;

	private String authToken;
	private String deviceId;

	public AsyncUnregister(Context context, String authToken, String deviceId) {
		super(context);
		this.authToken = authToken;
		this.deviceId = deviceId;
	}

	@Override
	public Device call() throws Exception {
		Ln.d("unregistering device on server");

		// For example, base B, id 42 and token T give B/42?auth_token=T; the values are joined by
		// plain string concatenation.
		String url = sonarURL.postDevicesURL() + "/" + deviceId + "?auth_token=" + authToken;
		HttpHeaders requestHeaders = new HttpHeaders();
		// The entity holds only empty headers and no body, so the DELETE sends no payload.
		HttpEntity<Device> requestEntity = new HttpEntity<Device>(requestHeaders);

		ResponseEntity<Device> result = restTemplate.exchange(url,
				HttpMethod.DELETE, requestEntity, Device.class);

		return result.getBody();
	}

	@Override
	protected void onSuccess(Device device) throws Exception {
		super.onSuccess(device);
		Ln.d("delete device successful");
		// GCM unregistration runs only after the server delete succeeds; if the delete fails, the
		// inherited exception handling runs instead.
		GCMRegistrar.unregister(this.context);
		GCMRegistrar.setRegisteredOnServer(context,false);
	}
}
