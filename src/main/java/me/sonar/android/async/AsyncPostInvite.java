/*
 * Posts an invitee list as JSON to a caller-supplied URL on a background thread, sending the token
 * in an "auth_token" header. call() logs the invitee count, builds the request and returns the
 * server's batch response. onSuccess logs only when the task was not cancelled, and onException
 * logs the URL and the exception without rethrowing.
 */
package me.sonar.android.async;

import android.content.Context;

import com.google.inject.Inject;

import me.sonar.android.dto.BatchResponseDTO;
import me.sonar.android.dto.InviteeDTOList;
import me.sonar.android.utility.ActivityStarter;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestOperations;

import roboguice.event.EventManager;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class AsyncPostInvite extends RoboAsyncTask<BatchResponseDTO> {

	@Inject EventManager eventManager;
	@Inject RestOperations restTemplate;
	@Inject ActivityStarter activityStarter;

	protected final String url;
	protected final InviteeDTOList inviteeDTOList;
	protected final String authToken;

	public AsyncPostInvite(Context context, String url, InviteeDTOList inviteeDTOList, String authToken) {
		super(context);
		this.url = url;
		this.inviteeDTOList = inviteeDTOList;
		this.authToken = authToken;
	}

	@Override
	public BatchResponseDTO call() throws Exception {
		// The count is taken before any request is built, so if getInvitees() returns null a
		// NullPointerException is thrown here and reaches onException.
		Ln.d("invite: "+inviteeDTOList.getInvitees().size()+" invitees");

		HttpHeaders requestHeaders = new HttpHeaders();
		requestHeaders.setContentType(MediaType.APPLICATION_JSON);
		requestHeaders.add("auth_token", this.authToken);

		HttpEntity<InviteeDTOList> requestEntity = new HttpEntity<InviteeDTOList>(this.inviteeDTOList, requestHeaders);

		// The (Object)null cast passes one null URI variable rather than a null varargs array.
		return this.restTemplate.postForObject(this.url, requestEntity,
				BatchResponseDTO.class, (Object)null);
	}

	@Override
	protected void onSuccess(BatchResponseDTO o) throws Exception {
		super.onSuccess(o);
		if (!future.isCancelled()) {
			Ln.d("Invite Post successful");
		}
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		// The error is logged but not rethrown, so the caller gets no failure signal from this
		// task.
		Ln.d("exception in invite: "+ this.url);
		Ln.d(e);
	}
}
