/*
 * Shows one recorded location fix for debugging: its coordinates, distance, time, velocity,
 * accuracy, type and provider. Beside these it shows an optional second android Location, read
 * through getOther, with its own coordinates, accuracy and time. When that second location is
 * absent, the row says so and hides its detail fields.
 */
package me.sonar.android.adapter.list;

import android.location.Location;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import me.sonar.android.R;
import me.sonar.android.model.DebugLocation;

/**
 * Location history object.
 */
public class DebugLocationObject extends ListObject<DebugLocation>
{

    @Override
    public ListViewType getType()
    {
        return ListViewType.DEBUGLOCATION;
    }

    @Override public int getResourceId()
    {
        return R.layout.list_debug_location;
    }

    @Override
    public void populate(View view)
    {
        DebugLocation location = mModel;
        Location other = location.getOther();
        TextView lat = (TextView) view.findViewById(R.id.debug_location_latitude);
        TextView lng = (TextView) view.findViewById(R.id.debug_location_longitude);
        TextView dist = (TextView) view.findViewById(R.id.debug_location_distance);
        TextView time = (TextView) view.findViewById(R.id.debug_location_time);
        TextView velocity = (TextView) view.findViewById(R.id.debug_location_velocity);
        TextView acc = (TextView) view.findViewById(R.id.debug_location_acc);
        TextView type = (TextView) view.findViewById(R.id.debug_location_type);
        TextView provider = (TextView) view.findViewById(R.id.debug_location_provider);

        TextView otherLat = (TextView) view.findViewById(R.id.debug_other_latitude);
        TextView otherLng = (TextView) view.findViewById(R.id.debug_other_longitude);
        TextView otherAcc = (TextView) view.findViewById(R.id.debug_other_acc);
        TextView otherTime = (TextView) view.findViewById(R.id.debug_other_time);

        // %.8f prints eight decimals, so a latitude of 37.5 shows as "Lat: 37.50000000".
        lat.setText(String.format("Lat: %.8f", location.getLat()));
        lng.setText(String.format("Lng: %.8f", location.getLng()));
        dist.setText(String.format("Dist: %.8f", location.getDist()));
        time.setText("Time: " + new Date(location.getTime()));
        // Date.toString renders the millisecond time in the device's default time zone.
        velocity.setText(String.format("Velocity: %f", location.getVelocity()));
        acc.setText(String.format("Accuracy: %f", location.getAcc()));
        type.setText(location.getType().toString());
        // String.valueOf turns a null provider into the text "null" instead of failing.
        provider.setText(String.valueOf(location.getProvider()));

        // Every view in the other-location group is reset in both branches, because rows are
        // recycled between items that have a second location and items that do not.
        if (other != null) {
            otherLat.setText(String.format("Lat: %.8f", other.getLatitude()));
            otherLng.setText(String.format("Lng: %.8f", other.getLongitude()));
            otherTime.setText("Time: " + new Date(other.getTime()));
            // %3.2f pads to at least three characters with two decimals, so an accuracy of 5.0
            // shows as "Accuracy: 5.00  ".
            otherAcc.setText(String.format("Accuracy: %3.2f  ", other.getAccuracy()));
            // A recycled row may come from the first fix, which hid these.
            otherLng.setVisibility(View.VISIBLE);
            otherTime.setVisibility(View.VISIBLE);
            otherAcc.setVisibility(View.VISIBLE);
        } else {
            // The latitude view is reused for the message and never hidden, so it needs no
            // visibility restore in the branch above.
            otherLat.setText(String.format("Location null"));
            otherLng.setVisibility(View.INVISIBLE);
            otherTime.setVisibility(View.INVISIBLE);
            otherAcc.setVisibility(View.INVISIBLE);
        }
    }
}
