/*
 * Provides a static invite-friends row: the adapter inflates list_invitefriends, and populate
 * binds nothing because the model type is Void.
 */
package me.sonar.android.adapter.list;

import android.view.View;

import me.sonar.android.R;

public class InviteFriendsObject extends ListObject<Void>
{

    @Override
    public ListViewType getType()
    {
        return ListViewType.INVITEFRIENDS;
    }

    @Override
    public int getResourceId()
    {
        return R.layout.list_invitefriends;
    }

    @Override
    public void populate(View view)
    {
    }
}
