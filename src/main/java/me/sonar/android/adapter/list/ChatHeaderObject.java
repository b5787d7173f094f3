/*
 * Fills a chat header row from a SonarChat: the sender name, the message text, a relative time
 * from PrettyTime, and an avatar shown through the injected image loader with a placeholder. The
 * name color depends on whether the message is outgoing. The model's timestamp is treated as
 * milliseconds both when it is formatted and when isCloseInTimeTo compares it. The injected fields
 * and resources must be set before populate runs.
 */
package me.sonar.android.adapter.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.Date;

import me.sonar.android.R;
import me.sonar.android.model.SonarChat;
import me.sonar.android.utility.SonarImageLoader;

import org.ocpsoft.pretty.time.PrettyTime;

import roboguice.inject.InjectResource;

/**
 * Chat messages stored as objects
 */

public class ChatHeaderObject extends ListObject<SonarChat>
{
    @InjectResource(R.color.chat_text_me)
    int myColor;

    @InjectResource(R.color.chat_text_you)
    int yourColor;


    @Inject
    SonarImageLoader sonarImageLoader;

    @Inject
    PrettyTime prettyTime;

    @Override
    public ListViewType getType()
    {
        return ListViewType.CHATHEADER;
    }

    @Override public int getResourceId()
    {
        return R.layout.list_chat_header;
    }

    @Override
    public void populate(View view)
    {
        final SonarChat chat = mModel;

        TextView name = (TextView) view.findViewById(R.id.list_chat_header_name);
        TextView message = (TextView) view.findViewById(R.id.list_chat_header_message);
        TextView timestamp = (TextView) view.findViewById(R.id.list_chat_header_time);
        ImageView icon = (ImageView) view.findViewById(R.id.list_chat_header_icon);

        // Records the avatar view on the base class so SonarListAdapter can unbind it from the
        // image loader when this row is removed or the list is cleared.
        setImageView(icon);

        name.setText(chat.getName());
        // Both branches set a color, so a recycled row never keeps the previous sender's tint.
        name.setTextColor(chat.getOutgoing() ? myColor : yourColor);
        message.setText(chat.getContent());
        // The timestamp goes to Date unchanged, so it is read as epoch milliseconds, unlike
        // NotificationObject, which scales seconds.
        timestamp.setText(prettyTime.format(new Date(chat.getTimestamp())));

        sonarImageLoader.displayImage(chat.getPicUrl(), icon, R.drawable.list_user_placeholder);
    }

    public long getTimestamp() {
        return mModel.getTimestamp();
    }

    // Returns true if other message is close in time. False otherwise.
    public boolean isCloseInTimeTo(SonarChat other) {
        // if within one minute of the timestamp, return true
        return Math.abs(mModel.getTimestamp() - other.getTimestamp()) < 60000;
    }
}
