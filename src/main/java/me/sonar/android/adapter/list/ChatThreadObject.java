/*
 * Renders one conversation in a thread list: the name, the last message, a relative time that
 * PrettyTime computes from the thread timestamp, and a picture shown through the image loader with
 * a placeholder. The bound ImageView is kept on the base class so the adapter can unbind it later.
 */
package me.sonar.android.adapter.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.Date;

import me.sonar.android.R;
import me.sonar.android.model.ChatThread;
import me.sonar.android.utility.SonarImageLoader;

import org.ocpsoft.pretty.time.PrettyTime;

public class ChatThreadObject extends ListObject<ChatThread>
{

    @Inject SonarImageLoader sonarImageLoader;
    @Inject PrettyTime prettyTime;

    @Override
    public ListViewType getType()
    {
        return ListViewType.CHATTHREAD;
    }

    @Override
    public int getResourceId()
    {
        return R.layout.list_message;
    }

    @Override
    public void populate(View view)
    {
        ChatThread chatThread = mModel;

        TextView name = (TextView) view.findViewById(R.id.chatthread_name);
        TextView lastMessage = (TextView) view.findViewById(R.id.chatthread_lastmessage);
        TextView timestamp = (TextView) view.findViewById(R.id.chatthread_timestamp);
        ImageView userImage = (ImageView) view.findViewById(R.id.chatthread_image);
        // Stored before the load starts so that SonarListAdapter.remove, removeAt and unbindAll
        // can release the image binding for this row.
        setImageView(userImage);

        name.setText(chatThread.getName());
        lastMessage.setText(chatThread.getLastMessage());
        // The timestamp is passed to Date as is, so it must be in milliseconds.
        timestamp.setText(prettyTime.format(new Date(chatThread.getTimestamp())));

        sonarImageLoader.displayImage(chatThread.getPictureUrl(), userImage, R.drawable.list_user_placeholder);
    }


}
