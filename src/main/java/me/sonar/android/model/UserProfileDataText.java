package me.sonar.android.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A section entry of text: a header with its lines (body).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileDataText {
    private String header;
    private List<String> body;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public List<String> getBody() {
        return body;
    }

    public void setBody(List<String> body) {
        this.body = body;
    }
}
