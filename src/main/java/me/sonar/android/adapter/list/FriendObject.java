/*
 * Renders a friend row with an avatar, a name and an optional Twitter handle, and wires the row's
 * chat icon to open a chat with that user. On click, the handler first stores the user in the
 * injected UserCache under the person id. It then starts the chat activity with a SonarChatUser
 * built from the user's sonar id, name, picture URL and bio.
 */
package me.sonar.android.adapter.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import me.sonar.android.R;
import me.sonar.android.model.SonarChatUser;
import me.sonar.android.model.User;
import me.sonar.android.utility.ActivityStarter;
import me.sonar.android.utility.SonarImageLoader;
import me.sonar.android.utility.StringHelper;
import me.sonar.android.utility.UserCache;

public class FriendObject extends ListObject<User>
{
    @Inject ActivityStarter activityStarter;
    @Inject SonarImageLoader sonarImageLoader;
    @Inject UserCache userCache;


    @Override
    public ListViewType getType()
    {
        return ListViewType.FRIEND;
    }

    @Override
    public int getResourceId()
    {
        return R.layout.list_friend;
    }

    @Override
    public void populate(View view)
    {
        final User user = mModel;

        ImageView icon = (ImageView) view.findViewById(R.id.list_friend_icon);
        TextView name = (TextView) view.findViewById(R.id.list_friend_name);
        TextView twitter = (TextView) view.findViewById(R.id.list_friend_twitter);
        ImageView chatIcon = (ImageView) view.findViewById(R.id.list_friend_chat);
        setImageView(icon);

        sonarImageLoader.displayImage(user.getPictureUrl(), icon, R.drawable.list_user_placeholder);

        name.setText(user.getName());

        // Visibility is set in both branches because rows are recycled; a handle such as "jdoe" is
        // shown as "@jdoe".
        if (!StringHelper.isNullOrEmpty(user.getTwitterHandle())) {
            twitter.setVisibility(View.VISIBLE);
            twitter.setText("@" + user.getTwitterHandle());
        } else {
            twitter.setVisibility(View.GONE);
        }

        // A new listener is attached on every populate and replaces the one from the row's
        // previous item, so a recycled chat icon targets the user captured here.
        chatIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The cache entry is keyed by person id, while the chat itself receives the sonar
                // id, and it is written before the activity starts.
                userCache.clearAndPut(user.getPersonId(), user);
                activityStarter.startChatActivity(new SonarChatUser(user.getSonarId(), user.getName(), user.getPictureUrl(), user.getBio()));
            }
        });

    }
}
