package me.sonar.android.adapter.list;

import android.view.View;
import android.widget.TextView;

import me.sonar.android.R;

/**
 * ChatItemObject is item under the header that is for this particular chat.
 */
public class ChatItemObject extends ListObject<String>
{

    @Override
    public ListViewType getType()
    {
        return ListViewType.CHATITEM;
    }

    @Override public int getResourceId()
    {
        return R.layout.list_chat_item;
    }

    /**
     * The model is the message text itself, shown with no name or time.
     */
    @Override
    public void populate(View view)
    {
        ((TextView) view.findViewById(R.id.list_chat_item_text)).setText(mModel);
    }
}
