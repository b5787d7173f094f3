package me.sonar.android.async.event;

/**
 * The outcome of a REST call: the parsed answer, or the Exception it failed with, tagged with the
 * identifier the call was started with (null when it had none).
 */
public class RestEvent<T> {

    private final T result;
    private final String identifier;

    public RestEvent(T result, String identifier) {
        this.result = result;
        this.identifier = identifier;
    }

    public T getResult() {
        return result;
    }

    public String getIdentifier() {
        return identifier;
    }
}
