/*
 * Fills one row of the people at a venue from a User model, with the name, the last check-in time,
 * the summary, the bio and the picture. Unlike the plain user row, it has no location line and no
 * status fallback. The bio alone decides whether its background shows.
 */
package me.sonar.android.adapter.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.Date;

import me.sonar.android.R;
import me.sonar.android.model.User;
import me.sonar.android.utility.SonarImageLoader;
import me.sonar.android.utility.StringHelper;

import org.ocpsoft.pretty.time.PrettyTime;

/**
 * Who's Here View, User Row
 */
public class VenueUserObject extends ListObject<User> {

    /**
     * Turns the check-in Date into relative text through its format method.
     */
    @Inject PrettyTime prettyTime;
    @Inject SonarImageLoader sonarImageLoader;

    @Override
    public ListViewType getType() {
        return ListViewType.VENUEUSER;
    }

    @Override
    public int getResourceId() {
        return R.layout.list_venueuser;
    }

    @Override
    public void populate(View parent) {

        final User user = mModel;

        final TextView name = (TextView) parent.findViewById(R.id.user_name);
        final TextView time = (TextView) parent.findViewById(R.id.user_time);
        final TextView summary = (TextView) parent.findViewById(R.id.user_summary);
        final TextView bio = (TextView) parent.findViewById(R.id.user_bio);
        final ImageView icon = (ImageView) parent.findViewById(R.id.user_icon);
        final View bioBg = (View) parent.findViewById(R.id.user_bio_bg);
        final ImageView sonar = (ImageView) parent.findViewById(R.id.user_sonar);

        setImageView(icon);

        name.setText(user.getName());

        // The timestamp is read as seconds and multiplied by 1000L to get the milliseconds that
        // Date expects. For example, 1,700 seconds becomes 1,700,000 ms. The long literal keeps
        // the product in long arithmetic.
        time.setText(prettyTime.format(new Date(user.getLastCheckedInAtTimestamp() * 1000L)));

        summary.setText(user.getSummary());

        // A null or empty bio hides the bio background. Both branches set the visibility, so a
        // view that was populated earlier is reset either way.
        if (!StringHelper.isNullOrEmpty(user.getBio())) {

            bio.setText(user.getBio());
            bioBg.setVisibility(View.VISIBLE);

        } else {

            bio.setText(" ");
            bioBg.setVisibility(View.GONE);

        }

        // The badge is shown only for users that have a sonar id.
        if (user.getSonarId() != null) {

            sonar.setVisibility(View.VISIBLE);

        } else {

            sonar.setVisibility(View.GONE);

        }

        sonarImageLoader.displayImage(user.getPictureUrl(), icon, R.drawable.list_user_placeholder);

    }

}
