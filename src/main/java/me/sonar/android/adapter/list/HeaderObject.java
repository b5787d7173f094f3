/*
 * Draws a section header row by writing the model string into the list_header TextView of the
 * inflated layout, with no other state or formatting.
 */
package me.sonar.android.adapter.list;

import android.view.View;
import android.widget.TextView;

import me.sonar.android.R;

public class HeaderObject extends ListObject<String>
{

    @Override
    public ListViewType getType()
    {
        return ListViewType.HEADER;
    }

    @Override public int getResourceId()
    {
        return R.layout.list_header;
    }

    @Override
    public void populate(View view)
    {
        TextView text = (TextView)view.findViewById(R.id.list_header);
        text.setText(mModel);
    }
}
