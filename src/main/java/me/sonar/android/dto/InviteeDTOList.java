/*
 * Jackson bean with the single property invitees; unknown incoming properties are skipped, and a
 * body without invitees leaves the list null.
 */
package me.sonar.android.dto;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Body of v1/invites: the contacts to invite.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InviteeDTOList {
    private List<InviteeDTO> invitees;

    public List<InviteeDTO> getInvitees() {
        return invitees;
    }

    public void setInvitees(List<InviteeDTO> invitees) {
        this.invitees = invitees;
    }
}
