/*
 * Shows where a user last ponged, inside a chicklet page. createView lets the base class build
 * mView and mUser, then adds either a text saying the user has not ponged or a map with two
 * markers, one at the user's pong and one at the device owner's last pong. The map is centred
 * between them and zoomed to cover both, and is followed by time, source, message and venue text.
 * killView unbinds the two marker images and empties the map.
 */
package me.sonar.android.adapter.viewpager;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.inject.Inject;

import java.util.Date;

import me.sonar.android.R;
import me.sonar.android.model.Pong;
import me.sonar.android.social.TwitterHelper;
import me.sonar.android.utility.ActivityStarter;
import me.sonar.android.utility.PreferencesHelper;
import me.sonar.android.utility.SonarActivityHelper;
import me.sonar.android.utility.StringHelper;

import org.ocpsoft.pretty.time.PrettyTime;

import roboguice.inject.InjectResource;

public class PongChicklet extends Chicklet {
    @Inject ActivityStarter activityStarter;
    @Inject TwitterHelper twitterHelper;
    @Inject PreferencesHelper preferencesHelper;
    @Inject PrettyTime prettyTime;

    @InjectResource (R.string.chicklet_pong_nowhere) String nowhereString;

    @InjectResource (R.string.chicklet_pong_into) String intoString;

    @InjectResource (R.string.chicklet_pong_via) String viaString;

    private ImageView otherIcon, selfIcon;
    private MapView mapView;

    @Override
    public void createView(ViewGroup container) {
        // The base call must come first because mView and mUser, read below, come from it.
        super.createView(container, null);

        Pong pong = mUser.getPong();

        if (pong == null) { // User has not ponged
            View nowhere = mInflater.inflate(R.layout.chicklet_pong_nowhere, container, false);
            TextView nowhereText = (TextView) nowhere.findViewById(R.id.chicklet_pong_nowhere_text);
            nowhereText.setText(String.format(nowhereString, mUser.getName()));
            ((ViewGroup) mView).addView(nowhere);
        } else { // User has ponged
            View maps = mInflater.inflate(R.layout.chicklet_map, container, false);  
            ((ViewGroup) mView).addView(maps);

            mapView = (MapView) maps.findViewById(R.id.chicklet_mapview);
            TextView mapTime = (TextView) maps.findViewById(R.id.chicklet_map_time);
            TextView mapMessage = (TextView) maps.findViewById(R.id.chicklet_map_message);
            TextView mapCheckin = (TextView) maps.findViewById(R.id.chicklet_map_checkin);
            LinearLayout mapInfo = (LinearLayout) maps.findViewById(R.id.chicklet_map_info);

            MapController mapController = mapView.getController();
            // Pong Marker
            double otherLat = pong.getLat();
            double otherLng = pong.getLng();

            // GeoPoint takes microdegrees, e.g. latitude 37.5 becomes 37500000.
            GeoPoint otherGeoPoint = new GeoPoint((int) (otherLat * 1e6), (int) (otherLng * 1e6));

            // Self Marker
            Location location = preferencesHelper.getLastPong();
            double selfLat = location.getLatitude();
            double selfLng = location.getLongitude();

            GeoPoint selfGeoPoint = new GeoPoint((int) (selfLat * 1e6), (int) (selfLng *1e6));

            // Center for Zooms
            GeoPoint center = new GeoPoint((int) ((otherLat + selfLat) * 1e6 / 2), (int) ((otherLng + selfLng) * 1e6 / 2));

            mapController.setCenter(center);
            // The span is twice the distance, e.g. 40 and 42 give 4000000, so each marker sits a
            // quarter of the span from the centre and stays well inside the view.
            mapController.zoomToSpan((int) (Math.abs(otherLat - selfLat) * 1e6 * 2), (int) (Math.abs(otherLng - selfLng) * 1e6 * 2));

            // Markers use mapView only for layout inflation; they are added below with
            // BOTTOM_CENTER params so each pin's bottom rests on its point.
            View otherMarker = mInflater.inflate(R.layout.cell_marker, mapView, false);
            otherIcon = (ImageView) otherMarker.findViewById(R.id.marker_icon);

            View selfMarker = mInflater.inflate(R.layout.cell_marker, mapView, false);
            selfIcon = (ImageView) selfMarker.findViewById(R.id.marker_icon);

            // Add markers to map
            MapView.LayoutParams otherParams = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, otherGeoPoint, MapView.LayoutParams.BOTTOM_CENTER);
            MapView.LayoutParams selfParams  = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, selfGeoPoint, MapView.LayoutParams.BOTTOM_CENTER);

            mapView.addView(otherMarker, otherParams);
            sonarImageLoader.displayImage(mUser.getPictureUrl(), otherIcon, R.drawable.list_user_placeholder);

            mapView.addView(selfMarker, selfParams);
            sonarImageLoader.displayImage(preferencesHelper.getPhotoURL(), selfIcon, R.drawable.list_user_placeholder);


            // Set the views
            StringBuilder timeBuilder = new StringBuilder();

            // Timestamps are in seconds and multiplied by 1000 for Date, e.g. 60 becomes 60000 ms;
            // a non-zero check-in time takes precedence over the pong time.
            if (mUser.getLastCheckedInAtTimestamp() != 0L)
                timeBuilder.append(prettyTime.format(new Date(mUser.getLastCheckedInAtTimestamp() * 1000L)));
            else
                timeBuilder.append(prettyTime.format(new Date(pong.getTimestamp() * 1000L)));
            timeBuilder.append(" ").append(String.format(viaString, pong.getVia()));
            mapTime.setText(timeBuilder.toString());

            // The message and venue lines are made visible only when their text is non-empty.
            if (!StringHelper.isNullOrEmpty(pong.getMessage())) {
                mapMessage.setText(pong.getMessage());
                mapMessage.setVisibility(View.VISIBLE);
            }

            if (!StringHelper.isNullOrEmpty(pong.getVenueName())) {
                mapCheckin.setText(String.format(intoString, pong.getVenueName()));
                mapCheckin.setVisibility(View.VISIBLE);
            }

            // The source URL travels in the tag for urlViewOnClickListener; setOnClickListener
            // makes the view clickable, so the null check must follow it to turn that off.
            mapInfo.setTag(pong.getSourceUrl());
            mapInfo.setOnClickListener(urlViewOnClickListener);

            if (pong.getSourceUrl() == null) {
                mapInfo.setClickable(false);
            }
        }
    }

    // Clean up views, images, etc.
    @Override
    public void killView() {
        // The base cleanup runs before this class releases its own images and map.
        super.killView();

        sonarImageLoader.unbind(otherIcon);
        sonarImageLoader.unbind(selfIcon);

        if (mapView != null) mapView.removeAllViews();
        SonarActivityHelper.unbindDrawables(mapView);
        // Cleared so a later killView skips removeAllViews.
        mapView = null;
    }
}
