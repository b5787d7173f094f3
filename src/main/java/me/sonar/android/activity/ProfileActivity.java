/*
 * Shows the users of one venue in a swipeable pager, one page per user, starting at the page index
 * passed in the intent. The user list and venue name come from VenueUsersCache, looked up by the
 * key passed as an extra.
 */
package me.sonar.android.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import me.sonar.android.R;
import me.sonar.android.adapter.viewpager.ProfileAdapter;
import me.sonar.android.model.User;
import me.sonar.android.model.VenueUsers;
import me.sonar.android.utility.ExtraKeysHelper;
import me.sonar.android.utility.SonarActivityHelper;
import me.sonar.android.utility.VenueUsersCache;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_profile)
public class ProfileActivity extends TemplateActivity {
    /**
     * The starting page position in the pager.
     */
    @InjectExtra(ExtraKeysHelper.KEY_PROFILE_ID)
    int startPosition;
    
    @InjectView(R.id.profile_viewpager)
    ViewPager viewPager;
    
    @Inject
    ProfileAdapter profileAdapter;

	@InjectExtra(ExtraKeysHelper.KEY_VENUE_USERS)
	String venueUsersHash;
	
	@Inject
	VenueUsersCache venueUsersCache;

	private List<User> users;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	overridePendingTransition(R.anim.slide_left, R.anim.no_anim);
    	
    	// A cache miss leaves an empty user list and the default title, so the pager shows no
    	// pages.
    	VenueUsers venueUsers = venueUsersCache.get(venueUsersHash);
    	
    	if (venueUsers != null) {
			users = venueUsers.getUsers();
		} else if (users == null) {
			users = new ArrayList<User>();
		}
    	
    	if (venueUsers != null) {
    		getSupportActionBar().setTitle(venueUsers.getInfo().getName());
    	}
    	
    	profileAdapter.setUsers(users);
    	viewPager.setAdapter(profileAdapter);
    	// Set after the adapter is attached so the pager can jump to the requested page.
    	viewPager.setCurrentItem(startPosition);
    }

    @Override
    public void onRestart() {
    	super.onRestart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Unbinds the pager's drawables once the screen is destroyed.
        SonarActivityHelper.unbindDrawables(viewPager);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
		// Exit animation matching the slide-in set in onCreate.
		overridePendingTransition(0, R.anim.slide_right);
    }
}
