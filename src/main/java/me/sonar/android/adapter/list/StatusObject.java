/*
 * Shows a user's status row: the status text, or a default string resource when the text is null
 * or empty, beside a picture shown through the image loader with a placeholder.
 */
package me.sonar.android.adapter.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import me.sonar.android.R;
import me.sonar.android.model.Status;
import me.sonar.android.utility.SonarImageLoader;
import me.sonar.android.utility.StringHelper;

public class StatusObject extends ListObject<Status>
{
    @Inject SonarImageLoader sonarImageLoader;

    @Override
    public ListViewType getType()
    {
        return ListViewType.STATUS;
    }

    @Override
    public int getResourceId()
    {
        return R.layout.list_status;
    }

    @Override
    public void populate(View view)
    {
        Status status = mModel;

        TextView textView = (TextView) view.findViewById(R.id.status_text);
        // Both branches set the text, so a recycled row never shows the previous item's status.
        if (!StringHelper.isNullOrEmpty(status.getStatus())) {
            textView.setText(status.getStatus());
        } else {
            textView.setText(R.string.status_default);
        }
        ImageView img = (ImageView) view.findViewById(R.id.status_image);
        // Kept on the base class so the adapter can unbind this picture when the row is removed or
        // the list is cleared.
        setImageView(img);
        sonarImageLoader.displayImage(status.getPicUrl(), img, R.drawable.list_user_placeholder);
    }
}
