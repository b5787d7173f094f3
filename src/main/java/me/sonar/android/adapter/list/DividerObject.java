/*
 * Provides a static divider row; its model is Void, and populate leaves the inflated list_divider
 * layout untouched.
 */
package me.sonar.android.adapter.list;

import android.view.View;

import me.sonar.android.R;

public class DividerObject extends ListObject<Void>
{

    @Override
    public ListViewType getType()
    {
        return ListViewType.DIVIDER;
    }

    @Override public int getResourceId()
    {
        return R.layout.list_divider;
    }

    @Override
    public void populate(View view)
    {
        /*nothing*/
    }
}
