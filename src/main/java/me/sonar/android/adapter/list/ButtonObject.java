/*
 * Binds a ButtonModel's label and enabled flag to a BUTTON row whose inflated list_button layout
 * root is itself the TextView.
 */
package me.sonar.android.adapter.list;

import android.view.View;
import android.widget.TextView;

import me.sonar.android.R;

public class ButtonObject extends ListObject<ButtonObject.ButtonModel>
{

    @Override
    public ListViewType getType()
    {
        return ListViewType.BUTTON;
    }

    @Override
    public int getResourceId()
    {
        return R.layout.list_button;
    }

    @Override
    public void populate(View view)
    {
        ButtonModel model = mModel;
        // The view is cast directly, with no findViewById lookup, so the root of list_button must
        // be a TextView or a subclass of it.
        TextView button = (TextView) view;

        button.setText(model.getText());
        button.setEnabled(model.isEnabled());
    }

    /**
     * Holds a label and an enabled flag, set only in the constructor and read by populate.
     */
    public static class ButtonModel
    {
        private String text;
        private boolean enabled;

        public ButtonModel(String text, boolean enabled)
        {
            this.text = text;
            this.enabled = enabled;
        }

        public String getText()
        {
            return text;
        }

        public boolean isEnabled()
        {
            return enabled;
        }
    }
}
