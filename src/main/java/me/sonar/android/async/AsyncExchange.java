/*
 * Performs one REST call through RestOperations.exchange with a caller-chosen HTTP method and
 * request entity, and returns the body converted to clazz. The outcome reaches listeners as a
 * RestEvent fired on the EventManager and tagged with identifier. A success event fires only if
 * the task was not cancelled. An exception always fires an event, and an interruption fires none.
 */
package me.sonar.android.async;

import android.content.Context;

import com.google.inject.Inject;

import me.sonar.android.async.event.RestEvent;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestOperations;

import roboguice.event.EventManager;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class AsyncExchange<T> extends RoboAsyncTask<T>
{
    protected final String url;
    protected final HttpMethod method;
    protected final HttpEntity<T> entity;
    protected final Class<T> clazz;
    protected final String identifier;

    @Inject
    EventManager eventManager;
    @Inject
    RestOperations restTemplate;

    public AsyncExchange(Context context, final String url, final HttpMethod method, final HttpEntity<T> entity, final Class<T> clazz)
    {
        // Without an identifier, events carry null, so listeners cannot tell this call apart from
        // other untagged calls.
        this(context, url, method, entity, clazz, null);
    }

    public AsyncExchange(Context context, final String url, final HttpMethod method, final HttpEntity<T> entity, final Class<T> clazz, final String identifier)
    {
        super(context);
        Ln.d(url);
        this.url = url;
        this.clazz = clazz;
        this.identifier = identifier;
        this.method = method;
        this.entity = entity;
    }

    public T call() throws Exception
    {
        Ln.d(url);
        // The entity is sent as the request and also fixes T for the response type, so request and
        // response share one class.
        HttpEntity<T> result = restTemplate.exchange(url, method, entity, clazz);
        return result.getBody();
    }

    @Override
    protected void onSuccess(T t) throws Exception
    {
        super.onSuccess(t);
        if (!future.isCancelled())
        {
            RestEvent<T> restEvent = new RestEvent(t, identifier);
            Ln.d("rest event fired: success");
            eventManager.fire(restEvent);
        }
    }

    @Override
    protected void onInterrupted(Exception e){}

    @Override
    protected void onException(Exception e) throws RuntimeException
    {
        Ln.d(e);
        // Listeners tell failure from success by the event's payload type, Exception instead of T,
        // under the same identifier.
        RestEvent<Exception> restEvent = new RestEvent<Exception>(e, identifier);
        Ln.d("rest event fired: exception");
        eventManager.fire(restEvent);
    }
}
