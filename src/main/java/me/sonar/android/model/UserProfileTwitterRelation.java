package me.sonar.android.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A group of Twitter accounts on a Twitter profile, e.g. shared follows; type is the group's
 * title.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileTwitterRelation {
    private String type;
    private List<UserProfileTwitterMessage> list;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<UserProfileTwitterMessage> getList() {
        return list;
    }

    public void setList(List<UserProfileTwitterMessage> list) {
        this.list = list;
    }
}
