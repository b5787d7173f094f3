/*
 * Abstract base for one titled section inside a profile's data list. Jackson reads the JSON "name"
 * property and picks the concrete subclass from the sixteen mappings. Each concrete subclass
 * returns, from getType, the same constant that selected it. Intermediate abstract classes fix the
 * element type of each section's data list: employment, education, person, string or text. The
 * constants therefore act both as the wire names and as the type tags that code reading a wrapper
 * can compare against.
 */
package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Type selection uses the "name" property, not "service"; a name outside the listed constants
 * makes deserialization fail, since no default type is given.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include= JsonTypeInfo.As.PROPERTY, property="name")
@JsonSubTypes({
        @JsonSubTypes.Type(name=UserProfileWrapper.CURRENT_POSITIONS, value=UserProfileWrapperCurrentPositions.class),
        @JsonSubTypes.Type(name=UserProfileWrapper.PAST_POSITIONS, value=UserProfileWrapperPastPositions.class),
        @JsonSubTypes.Type(name=UserProfileWrapper.EDUCATION, value=UserProfileWrapperEducation.class),
        @JsonSubTypes.Type(name=UserProfileWrapper.SHARED_CONNECTIONS, value=UserProfileWrapperSharedConnections.class),
        @JsonSubTypes.Type(name=UserProfileWrapper.SHARED_EMPLOYMENTS, value=UserProfileWrapperSharedEmployments.class),
        @JsonSubTypes.Type(name=UserProfileWrapper.SHARED_EDUCATIONS, value=UserProfileWrapperSharedEducations.class),
        @JsonSubTypes.Type(name=UserProfileWrapper.SHARED_HOMETOWNS, value=UserProfileWrapperSharedHometowns.class),
        @JsonSubTypes.Type(name=UserProfileWrapper.SHARED_LOCATION, value=UserProfileWrapperSharedLocation.class),
        @JsonSubTypes.Type(name=UserProfileWrapper.SHARED_FRIENDS, value=UserProfileWrapperSharedFriends.class),
        @JsonSubTypes.Type(name=UserProfileWrapper.SHARED_GROUPS, value=UserProfileWrapperSharedGroups.class),
        @JsonSubTypes.Type(name=UserProfileWrapper.SHARED_LIKES, value=UserProfileWrapperSharedLikes.class),
        @JsonSubTypes.Type(name=UserProfileWrapper.OTHER_LIKES, value=UserProfileWrapperOtherLikes.class),
        @JsonSubTypes.Type(name=UserProfileWrapper.LIKES, value=UserProfileWrapperLikes.class),
        @JsonSubTypes.Type(name=UserProfileWrapper.INFO, value=UserProfileWrapperInfo.class),
        @JsonSubTypes.Type(name=UserProfileWrapper.SHARED_MUSIC, value=UserProfileWrapperSharedMusic.class),
        @JsonSubTypes.Type(name=UserProfileWrapper.SHARED_MOVIES, value=UserProfileWrapperSharedMovies.class),
})
public abstract class UserProfileWrapper {
    // These strings must match the JSON "name" values exactly, case and spaces included. They are
    // compile-time constants, so the annotation above can use them; changing one changes both the
    // accepted JSON and what getType returns.
    public static final String CURRENT_POSITIONS = "Current Positions";
    public static final String PAST_POSITIONS = "Past Positions";
    public static final String EDUCATION = "Education";
    public static final String SHARED_CONNECTIONS = "Shared Connections";
    public static final String SHARED_EMPLOYMENTS = "Shared Employments";
    public static final String SHARED_EDUCATIONS = "Shared Educations";
    public static final String SHARED_HOMETOWNS = "Shared Hometowns";
    public static final String SHARED_LOCATION = "Shared Location";
    public static final String SHARED_FRIENDS = "Shared Friends";
    public static final String SHARED_GROUPS = "Shared Groups";
    public static final String SHARED_LIKES = "Shared Likes";
    public static final String OTHER_LIKES = "Other Likes";
    public static final String LIKES = "Likes";
    public static final String INFO = "Info";
    public static final String SHARED_MUSIC = "Shared Music";
    public static final String SHARED_MOVIES = "Shared Movies";

    // Each concrete subclass returns the constant that its annotation entry maps to it, so getType
    // always echoes the JSON name that produced the instance.
    abstract public String getType();

}
