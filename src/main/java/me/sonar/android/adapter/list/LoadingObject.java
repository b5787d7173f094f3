/*
 * Provides a loading placeholder row whose message is the model string, read through getModel and
 * written into list_loading_text.
 */
package me.sonar.android.adapter.list;

import android.view.View;
import android.widget.TextView;

import me.sonar.android.R;

public class LoadingObject extends ListObject<String>
{

    @Override
    public ListViewType getType()
    {
        return ListViewType.LOADING;
    }

    @Override
    public int getResourceId()
    {
        return R.layout.list_loading;
    }

    @Override
    public void populate(View view)
    {
        String string = getModel();
        TextView textView = (TextView) view.findViewById(R.id.list_loading_text);

        textView.setText(string);
    }
}
