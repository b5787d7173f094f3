package me.sonar.android.dto;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One e-mail address or phone number of a contact, with its kind.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactDataDTO {

    /**
     * Kinds of address; sent as their names.
     */
    public enum ContactDataType {
        home,
        work,
        other,
        mobile
    }

    private ContactDataType type;
    private String value;

    public ContactDataDTO(ContactDataType type, String value) {
        this.type = type;
        this.value = value;
    }

    public ContactDataType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
