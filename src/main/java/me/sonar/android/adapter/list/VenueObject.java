/*
 * Fills one venue row from its Venue model with the name, address, a headcount line, a distance
 * line and the venue icon. Both format strings come from resources. The injected helper converts
 * the distance from meters before it is formatted.
 */
package me.sonar.android.adapter.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import me.sonar.android.R;
import me.sonar.android.model.Venue;
import me.sonar.android.utility.MetricSystemConversionHelper;
import me.sonar.android.utility.SonarImageLoader;

import roboguice.inject.InjectResource;

public class VenueObject extends ListObject<Venue> {

    @InjectResource(R.string.list_venue_people)
    String peopleString;

    @InjectResource(R.string.list_user_away)
    String awayString;

    @Inject SonarImageLoader sonarImageLoader;
    @Inject MetricSystemConversionHelper metricSystemConversionHelper;

    @Override
    public ListViewType getType() {
        return ListViewType.VENUE;
    }

    @Override
    public int getResourceId() {
        return R.layout.list_venue;
    }

    @Override
    public void populate(View parent) {

        final Venue venue = mModel;

        final TextView name = (TextView) parent.findViewById(R.id.venue_name);
        final TextView herenow = (TextView) parent.findViewById(R.id.venue_herenow);
        final TextView address = (TextView) parent.findViewById(R.id.venue_address);
        final TextView distance = (TextView) parent.findViewById(R.id.venue_distance);
        final ImageView icon = (ImageView) parent.findViewById(R.id.venue_icon);

        setImageView(icon);

        name.setText(venue.getName());

        // peopleString takes the here-now count as its argument, so a count of 3 is formatted into
        // that sentence.
        herenow.setText(String.format(peopleString, venue.getHereNow()));
        address.setText(venue.getAddress());

        // Uses the same away format as the user rows, so venues and users show their distance
        // alike.
        distance.setText(String.format(awayString, metricSystemConversionHelper.fromMeters(venue.getDistance())));
        // Unlike the user rows, no placeholder drawable is passed for the venue icon.
        sonarImageLoader.displayImage(venue.getIconUrlHq(), icon);

    }

}
