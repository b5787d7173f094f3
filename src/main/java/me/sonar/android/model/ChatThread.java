/*
 * Plain holder of one inbox row, filled through setters; its only behavior is compareTo, which
 * lets a sort put the most recently active thread first.
 */
package me.sonar.android.model;

/**
 * A chat conversation as the inbox lists it: the other person and the thread's latest message.
 * timestamp is in milliseconds. The natural order is newest first.
 */
public class ChatThread implements Comparable<ChatThread> {
    private String threadId;
    private String sonarId;
    private String name;
    private String pictureUrl;
    private String lastMessage;
    /**
     * The sort key of compareTo; threads with equal timestamps compare as 0, so a stable sort
     * keeps them in their prior order.
     */
    private long timestamp;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getSonarId() {
        return sonarId;
    }

    public void setSonarId(String sonarId) {
        this.sonarId = sonarId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * ChatThread does not override equals, so two different threads with the same timestamp
     * compare as 0, and a sorted set using this order keeps only one of them.
     */
    @Override
    public int compareTo(ChatThread another) {
        // Compares with > and == instead of subtracting, since a long difference cast to int could
        // overflow and flip the sign; for timestamps 2000 and 1000 the first gets -1 and sorts
        // ahead.
        return timestamp > another.timestamp ? -1 : (timestamp == another.timestamp ? 0 : 1);
    }
}
