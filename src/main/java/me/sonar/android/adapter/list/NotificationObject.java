/*
 * Renders a notification row: the message text, a relative time built from a timestamp in seconds,
 * and the related user's picture shown through the image loader with a placeholder.
 */
package me.sonar.android.adapter.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.Date;

import me.sonar.android.R;
import me.sonar.android.model.Notification;
import me.sonar.android.model.User;
import me.sonar.android.utility.SonarImageLoader;

import org.ocpsoft.pretty.time.PrettyTime;

public class NotificationObject extends ListObject<Notification>
{
    @Inject SonarImageLoader sonarImageLoader;
    @Inject PrettyTime prettyTime;

    @Override
    public ListViewType getType()
    {
        return ListViewType.NOTIFICATION;
    }

    @Override
    public int getResourceId()
    {
        return R.layout.list_notification;
    }

    @Override
    public void populate(View view)
    {
        Notification notification = mModel;
        // The user is dereferenced below for its picture URL, so every notification shown here
        // must carry a user.
        User user = notification.getUser();

        TextView message = (TextView) view.findViewById(R.id.notification_message);
        TextView timestamp = (TextView) view.findViewById(R.id.notification_timestamp);
        ImageView userImage = (ImageView) view.findViewById(R.id.notification_image);
        setImageView(userImage);

        // The seconds value below is multiplied by a long literal, so the product is computed in
        // long; 90 seconds becomes 90000 ms.
        message.setText(notification.getMessage());
        // timestamp is in seconds
        timestamp.setText(prettyTime.format(new Date(notification.getTimestamp()*1000L)));

        sonarImageLoader.displayImage(user.getPictureUrl(), userImage, R.drawable.list_user_placeholder);
    }

}
