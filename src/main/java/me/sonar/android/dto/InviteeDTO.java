package me.sonar.android.dto;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A contact to invite: its id on the phone, names, e-mail addresses and phone numbers, and the
 * country (ISO code) its numbers are to be read in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InviteeDTO {
    private String id;
    private String firstName;
    private String lastName;
    private List<ContactDataDTO> emails;
    private List<ContactDataDTO> phones;
    private String defaultRegion;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public List<ContactDataDTO> getEmails() {
        return emails;
    }

    public void setEmails(List<ContactDataDTO> emails) {
        this.emails = emails;
    }

    public List<ContactDataDTO> getPhones() {
        return phones;
    }

    public void setPhones(List<ContactDataDTO> phones) {
        this.phones = phones;
    }

    public String getDefaultRegion() {
        return defaultRegion;
    }

    public void setDefaultRegion(String defaultRegion) {
        this.defaultRegion = defaultRegion;
    }
}
