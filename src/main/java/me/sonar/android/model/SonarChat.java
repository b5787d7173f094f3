/*
 * Holds one chat message as a mutable value object: its direction, an int state, two ids, the
 * text, a long timestamp, the sender's name and picture URL, and the thread it belongs to.
 * Identity rests on uniqueId alone, because equals and hashCode both read only that field. Two
 * instances with the same uniqueId therefore count as the same message in hash-based collections,
 * even when their content or state differ. The copy constructor gives a second instance that can
 * be changed without touching the first.
 */
package me.sonar.android.model;

public class SonarChat {
    private boolean outgoing;
    private int state;
    private String uniqueId;
    private String sonarId;
    private String content;
    private long timestamp;
    private String name;
    private String picUrl;
    private String threadId;

    public SonarChat(boolean outgoing, int state, String uniqueId, String sonarId,
                     String content, long timestamp, String name, String picUrl,
                     String threadId) {
        super();
        this.outgoing = outgoing;
        this.state = state;
        this.uniqueId = uniqueId;
        this.sonarId = sonarId;
        this.content = content;
        this.timestamp = timestamp;
        this.name = name;
        this.picUrl = picUrl;
        this.threadId = threadId;
    }

    /**
     * Copies every field through the source's getters. All fields are primitives or immutable
     * Strings, so later setter calls on either object never affect the other. Passing null throws
     * NullPointerException on the first getter call.
     */
    public SonarChat(SonarChat o) {
        this.outgoing = o.getOutgoing();
        this.state = o.getState();
        this.uniqueId = o.getUniqueId();
        this.sonarId = o.getSonarId();
        this.content = o.getContent();
        this.timestamp = o.getTimestamp();
        this.name = o.getName();
        this.picUrl = o.getPicUrl();
        this.threadId = o.getThreadId();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SonarChat");
        builder.append("[outgoing: ").append(outgoing);
        builder.append(", state: ").append(state);
        builder.append(", uniqueId: ").append(uniqueId);
        builder.append(", sonarId: ").append(sonarId);
        builder.append(", content: ").append(content);
        builder.append(", timestamp: ").append(timestamp);
        builder.append(", name: ").append(name);
        builder.append(", picUrl: ").append(picUrl);
        builder.append(", threadId: ").append(threadId);
        builder.append(']');

        return builder.toString();
    }

    public boolean getOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSonarId() {
        return sonarId;
    }

    public void setSonarId(String sonarId) {
        this.sonarId = sonarId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Formats the raw long in decimal with no date conversion; for example, a timestamp of 1500
     * gives "1500".
     */
    public String getTimestampString() {
        return String.valueOf(timestamp);
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getThreadId() {
        return this.threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    /**
     * Two chats are equal only when they are the exact same class and share a uniqueId. Every
     * other field is ignored, so an edited copy still equals its source.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual;

        if (this == o) {
            isEqual = true;
        } else if ((o == null) || (getClass() != o.getClass())) {
            isEqual = false;
        } else {
            SonarChat sonarChat = (SonarChat) o;
            // Requires this instance's uniqueId to be non-null, or the call throws
            // NullPointerException; the other chat's uniqueId may be null and then yields false.
            isEqual = uniqueId.equals(sonarChat.uniqueId);
        }

        return isEqual;
    }

    /**
     * Hashes uniqueId alone so that it agrees with equals. Changing uniqueId while the chat sits
     * in a HashSet or is a HashMap key leaves it filed under its old hash.
     */
    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }
}
