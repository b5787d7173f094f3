package me.sonar.android.adapter.list;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import me.sonar.android.R;

import roboguice.inject.InjectResource;

public class TextObject extends ListObject<String>
{

    /**
     * Injected color, applied only after setBlack has been called.
     */
    @InjectResource(R.color.black) int black;

    /*
     * Can do important things here like change font size, margins, color.
     * We can't expose the layout to the caller, since layouts need to be consistent
     */
    private boolean setBlack = false;

    @Override
    public ListViewType getType()
    {
        return ListViewType.TEXT;
    }

    @Override public int getResourceId()
    {
        return R.layout.list_text;
    }

    @Override
    public void populate(View view)
    {
        String text = mModel;
        TextView textView = (TextView) view.findViewById(R.id.list_text_text);

        textView.setText(text);

        // Without setBlack, the layout's own text color is used. It is kept on the view, so a
        // recycled row that was black gets it back.
        if (textView.getTag(R.id.list_text_text) == null)
            textView.setTag(R.id.list_text_text, textView.getTextColors());
        if (setBlack)
            textView.setTextColor(black);
        else
            textView.setTextColor((ColorStateList) textView.getTag(R.id.list_text_text));

    }

    /**
     * Takes effect at the next populate, so call it before the row is shown.
     */
    public void setBlack()
    {
        setBlack = true;
    }
}
