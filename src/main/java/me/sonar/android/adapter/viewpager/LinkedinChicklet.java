/*
 * Chicklet page whose view the base class builds for the LinkedIn social type.
 */
package me.sonar.android.adapter.viewpager;

import android.view.ViewGroup;

import me.sonar.android.model.Social;

public class LinkedinChicklet extends Chicklet {

    @Override
    public void createView(ViewGroup container) {
        super.createView(container, Social.LINKEDIN);
    }
}
