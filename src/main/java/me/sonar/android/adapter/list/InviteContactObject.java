/*
 * Renders one contact in the invite list from an InviteContact. The row shows the name and an
 * optional medium line, plus an invite label whose text and selected state follow the invited
 * flag. A check mark replaces that label while the contact is selected, and the icon is the
 * contact's bitmap or a placeholder. SonarListAdapter.isEnabled reads the same invited flag to
 * disable rows that were already invited.
 */
package me.sonar.android.adapter.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import me.sonar.android.R;
import me.sonar.android.model.InviteContact;
import me.sonar.android.utility.StringHelper;

public class InviteContactObject extends ListObject<InviteContact>
{

    @Override
    public ListViewType getType()
    {
        return ListViewType.INVITECONTACT;
    }

    @Override
    public int getResourceId()
    {
        return R.layout.list_invitecontact;
    }

    @Override
    public void populate(View view)
    {


        InviteContact contact = mModel;

        TextView name = (TextView) view.findViewById(R.id.invitecontact_name);
        name.setText(contact.getName());

        TextView medium = (TextView) view.findViewById(R.id.invitecontact_medium);
        // A null or empty medium hides the line entirely, and any other value makes it visible
        // again for recycled rows.
        if (!StringHelper.isNullOrEmpty(contact.getMedium())) {
            medium.setVisibility(View.VISIBLE);
            medium.setText(contact.getMedium());
        } else {
            medium.setVisibility(View.GONE);
        }

        TextView inviteText = (TextView) view.findViewById(R.id.invitecontact_text);
        View check = view.findViewById(R.id.invitecontact_check);

        inviteText.setText(contact.getInvited() ? R.string.invite_invited : R.string.invite_invite);
        inviteText.setSelected(contact.getInvited());

        // Label and check mark exclude each other: a selected contact shows only the check, and an
        // unselected one shows only the label.
        inviteText.setVisibility(contact.getSelected() ? View.GONE : View.VISIBLE);
        check.setVisibility(contact.getSelected() ? View.VISIBLE : View.GONE);

        ImageView icon = (ImageView) view.findViewById(R.id.invitecontact_icon);

        // The photo is set directly rather than through the image loader, so the null case must
        // fall back to the placeholder, or a recycled row would keep another contact's picture.
        if (contact.getPhoto() != null) {
            icon.setImageBitmap(contact.getPhoto());
        } else {
            icon.setImageResource(R.drawable.list_user_placeholder);
        }
        setImageView(icon);
    }

}
