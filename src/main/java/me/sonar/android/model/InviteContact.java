package me.sonar.android.model;

import android.graphics.Bitmap;

import me.sonar.android.dto.InviteeDTO;

/**
 * A phone contact on the invite screen: the name, the e-mail or number the invite would go to
 * (medium), the photo, what is sent for it (the InviteeDTO), and whether it is picked and whether
 * it was invited. The natural order is by name, ignoring case.
 */
public class InviteContact implements Comparable<InviteContact> {
    private final String id;
    private final String name;
    private final String medium;
    private final Bitmap photo;
    private final InviteeDTO inviteeDTO;
    private boolean selected;
    private boolean invited;

    public InviteContact(String id, String name, String medium, Bitmap photo, InviteeDTO inviteeDTO) {
        this.id = id;
        this.name = name;
        this.medium = medium;
        this.photo = photo;
        this.inviteeDTO = inviteeDTO;
    }

    public String getName() {
        return name;
    }

    public String getMedium() {
        return medium;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public InviteeDTO getInviteeDTO() {
        return inviteeDTO;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void toggleSelected() {
        selected = !selected;
    }

    public boolean getInvited() {
        return invited;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    @Override
    public int compareTo(InviteContact another) {
        return name.compareToIgnoreCase(another.name);
    }

    @Override
    public String toString() {
        return "InviteContact [id: " + id + ", name: " + name + ", medium: " + medium
                + ", selected: " + selected + ", invited: " + invited + "]";
    }
}
