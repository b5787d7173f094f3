/*
 * Carries a chat participant's id, display name, picture URL and summary, and lets Android pass it
 * between components as a Parcelable. writeToParcel writes the four strings in a fixed order.
 * CREATOR then builds a new instance through the private Parcel constructor, which reads them back
 * in that same order.
 */
package me.sonar.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SonarChatUser implements Parcelable, IBaseUser {
    private String sonarId;
    private String name;
    private String pictureUrl;
    private String summary;

    public SonarChatUser() { }

    public SonarChatUser(String sonarId, String name, String pictureUrl, String summary) {
        this.sonarId = sonarId;
        this.name = name;
        this.pictureUrl = pictureUrl;
        this.summary = summary;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("SonarChatUser ");
        builder.append("[sonarId: ").append(sonarId);
        builder.append(", name: ").append(name);
        builder.append(", pictureUrl: ").append(pictureUrl);
        builder.append(']');

        return builder.toString();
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

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors or other special objects.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the private Parcel constructor exactly;
     * swapping two lines silently swaps those fields on the receiving side.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(sonarId);
        out.writeString(name);
        out.writeString(pictureUrl);
        out.writeString(summary);
    }

    /**
     * Android looks up this static field by name to rebuild instances, so it must stay public,
     * static and named CREATOR.
     */
    public static final Parcelable.Creator<SonarChatUser> CREATOR = new Parcelable.Creator<SonarChatUser>() {
        public SonarChatUser createFromParcel(Parcel in) {
            return new SonarChatUser(in);
        }

        public SonarChatUser[] newArray(int size) {
            return new SonarChatUser[size];
        }
    };

    /**
     * Reads sonarId, name, pictureUrl and summary in the order writeToParcel wrote them; null
     * strings survive the round trip as null.
     */
    private SonarChatUser(Parcel in) {
        sonarId = in.readString();
        name = in.readString();
        pictureUrl = in.readString();
        summary = in.readString();
    }
}
