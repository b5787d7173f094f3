package me.sonar.android.model;

/**
 * The user's own status line on the homepage: the text and the user's picture.
 */
public class Status {
    private String status;
    private String picUrl;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }
}
