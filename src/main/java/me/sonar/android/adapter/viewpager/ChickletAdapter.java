/*
 * Pager adapter that turns one User into a row of chicklet pages: a pong page first, then one page
 * per enabled and connected service. setModel fills the injected chicklet list and the carousel
 * adapter side by side. The pager then calls instantiateItem and destroyItem, which reuse each
 * chicklet's own view instead of inflating again. release kills every chicklet's view when the
 * pager is done with it.
 */
package me.sonar.android.adapter.viewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import me.sonar.android.adapter.gallery.CarouselAdapter;
import me.sonar.android.model.Social;
import me.sonar.android.model.User;
import me.sonar.android.model.UserProfile;
import me.sonar.android.utility.PreferencesHelper;

import roboguice.util.Ln;

@SuppressWarnings("rawtypes")
public class ChickletAdapter extends PagerAdapter {

    /**
     * The pages in pager order; the position passed to instantiateItem indexes this list directly.
     */
    @Inject ArrayList<Chicklet> mChicklets;
    @Inject CarouselAdapter mCarouselAdapter;
    @Inject PreferencesHelper preferencesHelper;

    @Inject PongChicklet pongChicklet;
    @Inject SonarChicklet sonarChicklet;
    @Inject FacebookChicklet facebookChicklet;
    @Inject LinkedinChicklet linkedinChicklet;
    @Inject TwitterChicklet twitterChicklet;
    @Inject FoursquareChicklet foursquareChicklet;

    private User mUser;

    public void setModel(User user) {

        mUser = user;
        initChicklets();
        notifyDataSetChanged();

    }

    /**
     * The pong page always comes first, with a null carousel entry standing for it. Services
     * follow in the dictionary's key order. Each is added only when its profile is enabled and its
     * provider is marked connected in preferences.
     */
    private void initChicklets() {

        pongChicklet.setModel(mUser);
        mCarouselAdapter.add(null);
        mChicklets.add(pongChicklet);

        Map<Social, UserProfile> map = mUser.getDict();
        Set<Social> keys = mUser.getDict().keySet();

        for (Social social : keys) {

            UserProfile profile = map.get(social);

            if (profile.isEnabled() && preferencesHelper.getProviderConnected(profile.getService())) {

                mCarouselAdapter.add(profile.getService());

                switch (profile.getService()) {

                case SONAR:

                    sonarChicklet.setModel(mUser);
                    mChicklets.add(sonarChicklet);
                    break;

                case FACEBOOK:

                    facebookChicklet.setModel(mUser);
                    mChicklets.add(facebookChicklet);
                    break;

                case LINKEDIN:

                    linkedinChicklet.setModel(mUser);
                    mChicklets.add(linkedinChicklet);
                    break;

                case TWITTER:

                    twitterChicklet.setModel(mUser);
                    mChicklets.add(twitterChicklet);
                    break;

                case FOURSQUARE:

                    foursquareChicklet.setModel(mUser);
                    mChicklets.add(foursquareChicklet);
                    break;

                default:
                    break;

                }

            }

        }

    }

    /**
     * Each chicklet cancels its tasks, releases its images and clears its model and view.
     */
    public void release() {

        mUser = null;

        for (Chicklet chicklet : mChicklets) {

            Ln.d("Killing " + chicklet.getClass().getSimpleName());
            chicklet.killView();

        }

    }

    @Override
    public int getCount() {
        return mChicklets.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        Ln.d("creating item @ " + position);

        Chicklet chicklet = mChicklets.get(position);

        // A view kept from an earlier instantiation is reused. Only a chicklet whose view was
        // cleared by setModel or killView is inflated again.
        if (chicklet.getView() == null) {

            chicklet.createView(container);

        }

        container.addView(chicklet.getView());
        return chicklet;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        Ln.d("destroying item @ " + position);
        // Only detaches the view; the chicklet keeps it, so the next instantiateItem can reuse it.
        container.removeView(((Chicklet) object).getView());

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // The chicklet itself serves as the page key, and it is matched to its view by identity.
        return view == ((Chicklet) object).getView();

    }

    public CarouselAdapter getCarouselAdapter() {
        return mCarouselAdapter;
    }
    
}
