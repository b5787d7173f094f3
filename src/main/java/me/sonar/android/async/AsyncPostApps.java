/*
 * Posts a list of installed apps as JSON to a caller-supplied URL on a background thread and logs
 * the outcome. The constructor captures the target URL, payload and token. call() builds the
 * request with the token in a header and sends it through the injected RestOperations. onSuccess
 * or onException then runs with the parsed batch response or with the failure.
 */
package me.sonar.android.async;

import android.content.Context;

import com.google.inject.Inject;

import me.sonar.android.dto.BatchResponseDTO;
import me.sonar.android.dto.InstalledAppsDTO;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestOperations;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class AsyncPostApps extends RoboAsyncTask<BatchResponseDTO> {

	@Inject
	RestOperations restTemplate;

	protected final String url;
	protected final InstalledAppsDTO installedApps;
	protected final String authToken;

	public AsyncPostApps(Context context, String url, InstalledAppsDTO installedApps, String authToken) {
		super(context);
		this.url = url;
		this.installedApps = installedApps;
		this.authToken = authToken;
	}

	/* Background thread*/
	@Override
	public BatchResponseDTO call() throws Exception {
		HttpHeaders requestHeaders = new HttpHeaders();
		requestHeaders.setContentType(MediaType.APPLICATION_JSON);
		// The token travels as a custom "auth_token" header rather than in the URL or the body.
		requestHeaders.add("auth_token", this.authToken);
		HttpEntity<InstalledAppsDTO> requestEntity = new HttpEntity<InstalledAppsDTO>(this.installedApps, requestHeaders);
		// The cast makes null a single URI-variable value rather than a null varargs array.
		return this.restTemplate.postForObject(this.url, requestEntity, BatchResponseDTO.class, (Object)null);
	}

	@Override
	protected void onSuccess(BatchResponseDTO o) throws Exception {
		super.onSuccess(o);
		// The success message is skipped when the task's future was cancelled, even though a
		// response arrived.
		if (!future.isCancelled()) {
			Ln.d("InstalledApps Post successful");
		}
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		// Failures are only logged with the URL; nothing is rethrown or passed back to the caller.
		Ln.d("exception in installed Apps post: "+ this.url);
		Ln.d(e);
	}
}
