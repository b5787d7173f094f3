/*
 * Sends params as a form-urlencoded POST body and converts the response to clazz. The success
 * RestEvent is fired inside call on the background thread, before the result is returned.
 * Listeners therefore receive it before onSuccess runs, and even if the task is later cancelled.
 * On failure, a toast with a generic error message is shown, and an exception RestEvent with the
 * same identifier follows.
 */
package me.sonar.android.async;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;

import me.sonar.android.R;
import me.sonar.android.async.event.RestEvent;
import me.sonar.android.utility.ActivityStarter;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestOperations;

import roboguice.event.EventManager;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class AsyncPost<T> extends RoboAsyncTask<T>
{
	protected final String url;
	protected final String params;
	protected final Class<T> clazz;
	protected final String identifier;

  @Inject
  RestOperations restTemplate;
  @Inject
  EventManager eventManager;
  @Inject
  ActivityStarter activityStarter;

  public AsyncPost(Context context, final String url, final String params, final Class<T> clazz)
	{
		this(context, url, params, clazz, null);
	}

	public AsyncPost(Context context, final String url, final String params, final Class<T> clazz, final String identifier)
	{
		super(context);
		this.url = url;
		this.params = params;
		this.clazz = clazz;
		this.identifier = identifier;
	}

  public T call() throws Exception
  {
    Ln.d("URL: " + url + " PARAMS: " + params);

    HttpHeaders requestHeaders = new HttpHeaders();
    requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    HttpEntity<String> requestEntity = new HttpEntity<String>(params, requestHeaders);

    // If this throws, the success event below is skipped and only onException reports the failure.
    T result = restTemplate.postForObject(
        url,
        requestEntity,
        clazz
    );

    RestEvent<T> restEvent = new RestEvent(result, identifier);
    Ln.d("rest event fired");
    eventManager.fire(restEvent);
    return result;
  }

	@Override
	public void onSuccess(T t) throws Exception
	{
		super.onSuccess(t);
		// The only effect of success here is a log line, because the event was already fired in
		// call.
		if(!future.isCancelled()){
			Ln.d("AsyncPost successful");
		}
	}

	@Override
	public void onException(Exception e) throws RuntimeException
	{
		Ln.d(e);
    // Shows the app's generic error_message string for every failure, before the exception event
    // reaches listeners.
    Toast.makeText(context, R.string.error_message, Toast.LENGTH_SHORT).show();
    RestEvent<Exception> restEvent = new RestEvent<Exception>(e, identifier);
    Ln.d("rest event fired");
    eventManager.fire(restEvent);
	}
}
