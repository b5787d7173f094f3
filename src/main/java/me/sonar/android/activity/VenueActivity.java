package me.sonar.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.List;

import me.sonar.android.R;
import me.sonar.android.adapter.list.HeaderObject;
import me.sonar.android.adapter.list.ListObject;
import me.sonar.android.adapter.list.ListViewType;
import me.sonar.android.adapter.list.SonarListAdapter;
import me.sonar.android.adapter.list.VenueUserObject;
import me.sonar.android.async.AsyncGet;
import me.sonar.android.async.event.RestEvent;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.model.User;
import me.sonar.android.model.Venue;
import me.sonar.android.model.VenueUsers;
import me.sonar.android.utility.AnalyticsHelper;
import me.sonar.android.utility.ExtraKeysHelper;
import me.sonar.android.utility.MetricSystemConversionHelper;
import me.sonar.android.utility.SonarActivityHelper;
import me.sonar.android.utility.SonarImageLoader;
import me.sonar.android.utility.VenueUsersCache;

import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Shows one venue, the people there and a check-in button. The people list is fetched
 * asynchronously and kept across rotation through the non-configuration instance.
 */
@ContentView(R.layout.activity_venue)
public class VenueActivity extends TemplateActivity {
	@Inject SonarActivityHelper helper;
	@Inject MetricSystemConversionHelper metricSystemConversionHelper;
	@Inject SonarURL sonarURL;
	@Inject AnalyticsHelper analyticsHelper;
	@Inject VenueUsersCache venueUsersCache;
	@Inject SonarImageLoader sonarImageLoader;
	
	@InjectExtra(ExtraKeysHelper.KEY_VENUE) Venue venue;
	@InjectView(R.id.venue_list_people) ListView listPeople;
	@InjectView(R.id.venue_help) TextView helpText;
	@InjectView(R.id.venue_button) TextView checkInButton;
	@InjectView(R.id.venue_layout) LinearLayout mainLayout;
	@InjectView(R.id.venue_venue) RelativeLayout venueLayout;
	
	@InjectResource(R.string.list_venue_people) String peopleString;
	@InjectResource(R.string.list_user_away) String awayString;
	@InjectResource(R.string.venue_checkin_help) String checkinHelpString;
	@InjectResource(R.string.venue_checkin_help2) String checkinHelp2String;
	@InjectResource(R.string.checkin_button) String checkinString;
	@InjectResource(R.string.checkin_button_disabled) String checkinDisabledString;
	@InjectResource(R.string.venue_header) String headerString;
	
	private SonarListAdapter peopleListAdapter;
	
	private VenueUsers venueUsers;
	private AsyncGet task;
	private ImageView venueIcon;
	
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activityStarter.startCheckinActivity(venue);
		}
    };
    
    private final AdapterView.OnItemClickListener onPeopleItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter also holds a header row, so only VENUEUSER rows open a profile.
			ListObject object = peopleListAdapter.getItem(position);
			if(object.getType() == ListViewType.VENUEUSER) {
				User visitor = (User) object.getModel();
				// The index is within venueUsers.getUsers(), not the adapter. With the header at
				// position 0, the user at adapter position 3 has index 2.
				int index = venueUsers.getUsers().indexOf(visitor);
				
				String hash = venueUsers.getInfo().getFoursquareId();
				
				//Store Venue Users object in the cache
				venueUsersCache.clearAndPut(hash, venueUsers);
				
				//Open the profile of the clicked user
				activityStarter.startProfileActivity(index,hash);
				analyticsHelper.userClicked("Places", visitor.getScore(), visitor.getName());
			}
		}
    };
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_left, R.anim.no_anim);
    	
	    //Tells SonarActivityHelper which layout to work on
		helper.setMainLayout(mainLayout);
        
        getSupportActionBar().setTitle(venue.getName());
        checkInButton.setOnClickListener(onClickListener);

        peopleListAdapter = helper.provideSonarListAdapter();
        
        listPeople.setAdapter(peopleListAdapter);
        listPeople.setOnItemClickListener(onPeopleItemClickListener);
        
        initializeVenue();
        initializeButton();
        
        //Are we coming from a screen rotation or fresh instantiation/predestruction
        Object returnedObject = getLastNonConfigurationInstance();
		if(returnedObject != null && ((VenueUsers) returnedObject).getUsers() != null) {
			venueUsers = (VenueUsers) returnedObject;
			refreshPeopleView();
		} else {
			// Empty placeholder until a RestEvent replaces it. This is also what gets retained if
			// rotation happens before the response, and the new screen then loads again.
			venueUsers = new VenueUsers();
			update();
		}
    }
	
	@Override
	public void onRestart() {
		super.onRestart();
		// Returning from another screen, such as check-in, may change the button state. That state
		// decides whether data is reloaded, as does a list that never came.
		refreshButtonView();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(0, R.anim.slide_right);
	}
	
	//Saved the venue users data in case of screen rotation, pre-destruction, etc
	@Override
	public Object onRetainNonConfigurationInstance() {
		return venueUsers;
	}
	
	private void initializeVenue() {       
		//Gets view elements from Venue Layout
		TextView name = (TextView) venueLayout.findViewById(R.id.venue_name);
		TextView herenow = (TextView) venueLayout.findViewById(R.id.venue_herenow);
		TextView address = (TextView) venueLayout.findViewById(R.id.venue_address);
		TextView distance = (TextView) venueLayout.findViewById(R.id.venue_distance);
		venueIcon = (ImageView) venueLayout.findViewById(R.id.venue_icon);
		
		//Load information into view
		name.setText(venue.getName());
        herenow.setText(String.format(peopleString, venue.getHereNow()));
        address.setText(venue.getAddress());
        distance.setText(String.format(awayString, metricSystemConversionHelper.fromMeters(venue.getDistance())));
        
        //Load venue icon
        sonarImageLoader.displayImage(venue.getIconUrlHq(), venueIcon);
        
        // The venue header is display-only here.
        venueLayout.setClickable(false);
	}
	
	private void initializeButton() {
    	//Sets the text and button based upon last know check-in by user
    	String lastCheckinFoursquare = preferencesHelper.getLastCheckIn();
        // Null-checked because no check-in may be stored yet. The button is disabled only when the
        // last check-in is this venue.
        if(lastCheckinFoursquare != null && lastCheckinFoursquare.equals(venue.getFoursquareId())) {
    		checkInButton.setText(checkinDisabledString);
    		checkInButton.setEnabled(false);
    	} else {
    		checkInButton.setText(checkinString);
    		checkInButton.setEnabled(true);
    	}
    }
	
	//Avoid over-requesting data
	private void refreshButtonView() {
		// A new request is made only when the enabled state flips, for example after checking in
		// here, or when onStop cancelled the request before any users came.
		final boolean oldButtonState = checkInButton.isEnabled();
		initializeButton();
		
		if(oldButtonState != checkInButton.isEnabled() || venueUsers.getUsers() == null) {
			update();
		}
	}
	
	//Load data on people at this venue
	private void refreshPeopleView() {
		peopleListAdapter.clear();
		List<User> users = venueUsers.getUsers();
		
		//No users here
		if (users == null || users.isEmpty()) {
			
			String lastCheckinFoursquare = preferencesHelper.getLastCheckIn();
			if(lastCheckinFoursquare != null && lastCheckinFoursquare.equals(venue.getFoursquareId())) {
				helpText.setText(checkinHelp2String);
			} else {
				helpText.setText(checkinHelpString);
			}
			helpText.setVisibility(View.VISIBLE);
		} else {
			helpText.setVisibility(View.GONE);
			HeaderObject headerObject = helper.provideHeaderObject();
			// The header is the uppercased format string filled with the user count, e.g. 3 users
			// gives a count of 3.
			headerObject.setModel(String.format(headerString.toUpperCase(), users.size()));
			peopleListAdapter.add(headerObject);
		
			for (User user : users) {
				Ln.d(peopleListAdapter.getCount() + " " + user);
				VenueUserObject listObject = helper.provideVenueUserObject();
				listObject.setModel(user);
				
				peopleListAdapter.add(listObject);
			}
		}
	}
	
	//Request people's data
	protected void update() {
		super.update();
		
		//Start a new async task request
		if(task != null) {
			// Any running request is cancelled before a new one starts, so only one AsyncGet is
			// active.
			task.cancel(true);
	    }
		
		String url = sonarURL.getVenueURL(venue.getFoursquareId());
		
		task = new AsyncGet<VenueUsers>(this, url, VenueUsers.class);
		task.execute();
		
		peopleListAdapter.clear();
		
		//Start loading animation and hide helper text if not already gone
		helper.startLoadingAnimation(mainLayout.indexOfChild(findViewById(R.id.venue_button)) + 1);
		helpText.setVisibility(View.GONE);
	}
	
	//Listen for response from update() async task
	private void onRestEvent(@Observes RestEvent event) {
		Object result = event.getResult();
		stopRefreshAnimation();
		helper.stopLoadingAnimation();
		
		//If success relist data
		if(result instanceof Exception) {
			// On failure the previous venueUsers is kept, but the list stays empty because
			// update() cleared the adapter.
			helper.showError();
		} else {
			venueUsers = (VenueUsers) result;
			analyticsHelper.pageLoaded("venue");
			
			refreshPeopleView();		
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The adapter is cleared and detached before drawables are unbound.
		peopleListAdapter.clear();
		listPeople.setAdapter(null);
		
		helper.dismissError();
		
		//Free views from memory if necessary
		SonarActivityHelper.unbindDrawables(mainLayout);
		SonarActivityHelper.unbindDrawables(venueLayout);
		SonarActivityHelper.unbindDrawables(listPeople);
		
		sonarImageLoader.unbind(venueIcon);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		//Safely stop asynchronous call
		if(task != null) {
			task.cancel(true);
	    }
		
		//Safely stop refresh/loading animations
		stopRefreshAnimation();
		helper.stopLoadingAnimation();
	}
}
