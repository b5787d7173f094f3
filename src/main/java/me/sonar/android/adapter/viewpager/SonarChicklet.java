/*
 * Chicklet variant that builds its view through the base createView for the Sonar service.
 */
package me.sonar.android.adapter.viewpager;

import android.view.ViewGroup;

import me.sonar.android.model.Social;

public class SonarChicklet extends Chicklet
{
    @Override
    public void createView(ViewGroup container)
    {
        super.createView(container, Social.SONAR);
    }
}
