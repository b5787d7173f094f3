/*
 * Registers this device with the app's server and records the device id the server assigns. call()
 * reads the stored auth token and the GCM registration id, encodes them with the platform name and
 * the app version number as form parameters, and posts them to the devices URL. onSuccess marks
 * GCM as registered on the server and saves the id, but only when the reply carries one.
 */
package me.sonar.android.async;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;

import java.util.LinkedList;
import java.util.List;

import me.sonar.android.connection.SonarURL;
import me.sonar.android.model.Device;
import me.sonar.android.utility.ApplicationMetadataHelper;
import me.sonar.android.utility.PreferencesHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestOperations;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class AsyncRegister extends RoboAsyncTask<Device> {

	@Inject RestOperations restTemplate;
	@Inject SonarURL sonarURL;
	@Inject PreferencesHelper preferencesHelper;
	@Inject ApplicationMetadataHelper applicationMetadataHelper;

	public AsyncRegister(Context context) {
		super(context);
	}

	@Override
	public Device call() throws Exception {
		Ln.d("registering device with gcm");
		String authToken = this.preferencesHelper.getAuthToken();
		// Without a stored token the request is never sent; the RuntimeException goes to the
		// task's exception handling instead.
		if(authToken == null) {
			throw new RuntimeException("auth_token is empty");
		}
		// Nothing here registers with GCM; whatever id GCMRegistrar currently holds is sent as
		// android_apid.
		String regId = GCMRegistrar.getRegistrationId(this.context);

		int buildVersion = applicationMetadataHelper.getVersionNumber();

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("android_apid",regId));
		params.add(new BasicNameValuePair("auth_token",this.preferencesHelper.getAuthToken()));
		params.add(new BasicNameValuePair("platform","android"));
		// The version number is sent as text; for example, a version number of 12 becomes the
		// string "12".
		params.add(new BasicNameValuePair("build_version", String.valueOf(buildVersion)));

		// HTTP Post
		HttpHeaders requestHeaders = new HttpHeaders();
		requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		// sonarURL.buildParams encodes the parameters into one body string, which matches the form
		// content type set above.
		HttpEntity<String> requestEntity = new HttpEntity<String>(sonarURL.buildParams(params), requestHeaders);
		String url = this.sonarURL.postDevicesURL();

		return restTemplate.postForObject(url, requestEntity,Device.class);
	}

	@Override
	protected void onSuccess(Device device) throws Exception {
		super.onSuccess(device);
		// A null body or a device without an id leaves both the GCM server flag and the stored
		// device id unchanged.
		if(device != null && device.getId() != null) {
			GCMRegistrar.setRegisteredOnServer(context, true);
			this.preferencesHelper.setDeviceId(device.getId());
		}
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		// This defers to the inherited handling; unlike the posting tasks, it logs nothing extra.
		super.onException(e);
	}
}
