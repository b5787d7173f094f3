/*
 * Issues a GET through RestOperations.getForObject on a background task and converts the response
 * to clazz. The result, or any exception, is fired on the EventManager as a RestEvent tagged with
 * identifier. A cancelled task fires no success event, and an interruption fires nothing.
 */
package me.sonar.android.async;

import android.content.Context;

import com.google.inject.Inject;

import me.sonar.android.async.event.RestEvent;
import me.sonar.android.utility.ApplicationMetadataHelper;

import org.springframework.web.client.RestOperations;

import roboguice.event.EventManager;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class AsyncGet<T> extends RoboAsyncTask<T> 
{	
	protected final String url;
	protected final Class<T> clazz;
	protected final String identifier;
	
	@Inject EventManager eventManager;
	@Inject RestOperations restTemplate;
    @Inject ApplicationMetadataHelper applicationMetadataHelper;

	public AsyncGet(Context context, final String url, final Class<T> clazz)
	{
		this(context, url, clazz, null);
	}
	
  public AsyncGet(Context context, final String url, final Class<T> clazz, final String identifier)
	{
		super(context);
		this.url = url;
		this.clazz = clazz;
		this.identifier = identifier;
	}

	@Override
	public T call() throws Exception
	{
		Ln.d("AsyncGet::call: " + url);
		// Any HTTP or conversion failure thrown here skips onSuccess and lands in onException.
		return restTemplate.getForObject(
				url,
				clazz
		);
	}

	@Override
	protected void onSuccess(T result) throws Exception
	{
		super.onSuccess(result);
		// A task cancelled before its result is delivered stays silent, so listeners do not react
		// to a request that was called off.
		if(!future.isCancelled()){
			RestEvent<T> restEvent = new RestEvent<T>(result, identifier);
			Ln.d("rest event fired: " + restEvent.getIdentifier());
			eventManager.fire(restEvent);
		}
	}

	@Override
	protected void onInterrupted(Exception e) {
	}

	@Override
	protected void onException(Exception e) throws RuntimeException
	{
		// Logged at error level with the URL and identifier, so the failing request can be found
		// in the logs.
		Ln.e(e, "onException called in AsyncGet for url: " + url + " id: " + identifier);
		RestEvent<Exception> restEvent = new RestEvent<Exception>(e, identifier);
		Ln.d("rest event fired: exception");
		eventManager.fire(restEvent);
	}
}
