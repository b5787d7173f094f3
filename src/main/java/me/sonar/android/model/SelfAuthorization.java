package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One service the user has connected: its token (and secret, for OAuth 1 services), whether the
 * server still accepts it and why not, and the user's own auth token. An authorization counts as
 * valid unless the server says otherwise.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SelfAuthorization {
    private Social provider;
    private String token;
    private String secret;
    private boolean valid = true;
    private String invalidReason;
    private String userAuthToken;

    public Social getProvider() {
        return provider;
    }

    public void setProvider(Social provider) {
        this.provider = provider;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getInvalidReason() {
        return invalidReason;
    }

    public void setInvalidReason(String invalidReason) {
        this.invalidReason = invalidReason;
    }

    public String getUserAuthToken() {
        return userAuthToken;
    }

    public void setUserAuthToken(String userAuthToken) {
        this.userAuthToken = userAuthToken;
    }
}
