/*
 * Shows one captured log line as plain text in a DEBUGLOGCAT row, setting the model string
 * unchanged on the row's debug_logcat_text view.
 */
package me.sonar.android.adapter.list;

import android.view.View;
import android.widget.TextView;

import me.sonar.android.R;

public class DebugLogcatObject extends ListObject<String>
{

    @Override
    public ListViewType getType()
    {
        return ListViewType.DEBUGLOGCAT;
    }

    @Override public int getResourceId()
    {
        return R.layout.list_debug_logcat;
    }

    @Override
    public void populate(View view)
    {
        String text = mModel;
        TextView textView = (TextView) view.findViewById(R.id.debug_logcat_text);

        textView.setText(text);
    }
}
