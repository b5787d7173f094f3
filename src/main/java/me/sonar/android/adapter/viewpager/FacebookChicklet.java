/*
 * Chicklet page that builds its view from the user's Facebook profile data.
 */
package me.sonar.android.adapter.viewpager;

import android.view.ViewGroup;

import me.sonar.android.model.Social;

public class FacebookChicklet extends Chicklet {

    @Override
    public void createView(ViewGroup container) {
        super.createView(container, Social.FACEBOOK);
    }

}
