/*
 * Fills one user row in a list from its User model and the user's latest Pong, if there is one.
 * populate looks up the row's child views and writes the name and summary. It builds a location
 * line from the pong, picks a single status line by a fallback order and toggles the sonar badge.
 * The picture load through the injected image loader starts last. The format string and both
 * helpers are injected, so they must be in place before populate runs.
 */
package me.sonar.android.adapter.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import me.sonar.android.R;
import me.sonar.android.model.Pong;
import me.sonar.android.model.Social;
import me.sonar.android.model.User;
import me.sonar.android.utility.MetricSystemConversionHelper;
import me.sonar.android.utility.SonarImageLoader;
import me.sonar.android.utility.StringHelper;

import roboguice.inject.InjectResource;

public class UserObject extends ListObject<User> {

    /**
     * Format string that takes the converted distance text as its only argument.
     */
    @InjectResource(R.string.list_user_away)
    String awayString;

    @Inject MetricSystemConversionHelper metricSystemConversionHelper;
    @Inject SonarImageLoader sonarImageLoader;

    @Override
    public ListViewType getType() {
        return ListViewType.USER;
    }

    @Override
    public int getResourceId() {
        return R.layout.list_user;
    }

    @Override
    public void populate(View parent) {

        final User user = mModel;
        final Pong pong = user.getPong();

        final TextView name = (TextView) parent.findViewById(R.id.user_name);
        final TextView where = (TextView) parent.findViewById(R.id.user_location);
        final TextView summary = (TextView) parent.findViewById(R.id.user_summary);
        final TextView status = (TextView) parent.findViewById(R.id.user_status);
        final ImageView icon = (ImageView) parent.findViewById(R.id.user_icon);
        final View statusBg = parent.findViewById(R.id.user_status_bg);
        final ImageView sonar = (ImageView) parent.findViewById(R.id.user_sonar);

        setImageView(icon);

        name.setText(user.getName());

        // Without a pong, the location line is left empty.
        where.setText("");
        if (pong != null) {

            String whereString = "";

            // A Foursquare pong shows the venue name. Any other service shows a distance: a pong
            // 1500 meters away becomes awayString formatted with fromMeters(1500).
            if (pong.getServiceType() == Social.FOURSQUARE) {
                whereString += user.getPong().getVenueName();

            } else {
                whereString += String.format(awayString, metricSystemConversionHelper.fromMeters((float) pong.getDistanceMeters()));

            }

            where.setText(whereString);

        }

        summary.setText(user.getSummary());

        // Set to visible first, in case this same row view was populated before and its background
        // was hidden then.
        statusBg.setVisibility(View.VISIBLE);
        // Fallback order is the user's own status in quotes, then the pong's message, then the
        // bio. For example, a status of hi is shown as "hi" with the quotes.
        if (!StringHelper.isNullOrEmpty(user.getStatusMessage())) {

            status.setText("\"" + user.getStatusMessage() + "\"");

        } else if (pong != null && !StringHelper.isNullOrEmpty(pong.getMessage())) {

            status.setText(pong.getMessage());

        } else if (!StringHelper.isNullOrEmpty(user.getBio())) {

            status.setText(user.getBio());

        } else {

            status.setText(" ");
            statusBg.setVisibility(View.GONE);

        }

        // The sonar badge appears only for users that have a sonar id.
        if (user.getSonarId() != null) {

            sonar.setVisibility(View.VISIBLE);

        } else {

            sonar.setVisibility(View.GONE);

        }

        // The list_user_placeholder drawable is passed along with the picture URL.
        sonarImageLoader.displayImage(user.getPictureUrl(), icon, R.drawable.list_user_placeholder);

    }

}
