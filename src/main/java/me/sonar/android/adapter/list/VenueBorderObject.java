/*
 * A list row of the venue border type that inflates global_border_venue and writes nothing into
 * it, because populate is empty.
 */
package me.sonar.android.adapter.list;

import android.view.View;

import me.sonar.android.R;

public class VenueBorderObject extends ListObject {

    @Override
    public ListViewType getType() {
        return ListViewType.VENUEBORDER;
    }

    @Override
    public int getResourceId() {
        return R.layout.global_border_venue;
    }

    @Override
    public void populate(View parent) {
        
    }

}
