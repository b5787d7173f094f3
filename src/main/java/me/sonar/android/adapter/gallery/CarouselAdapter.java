package me.sonar.android.adapter.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import me.sonar.android.R;
import me.sonar.android.model.Social;

/**
 * CarouselAdapter adapts Socials to be presented in the Carousel.
 */
public class CarouselAdapter extends ArrayAdapter<Social>
{
    /**
     * Background used for any Social with no entry in carouselMap, including null.
     */
    private static final int defaultId = R.drawable.carousel_map_select;
    /**
     * Shared by every adapter instance; filled once in the static block and only read afterwards.
     */
    private static final Map<Social, Integer> carouselMap = new HashMap<Social, Integer>();
    static {
        carouselMap.put(Social.SONAR, R.drawable.carousel_so_select);
        carouselMap.put(Social.FACEBOOK, R.drawable.carousel_fb_select);
        carouselMap.put(Social.LINKEDIN, R.drawable.carousel_li_select);
        carouselMap.put(Social.TWITTER, R.drawable.carousel_tw_select);
        carouselMap.put(Social.FOURSQUARE, R.drawable.carousel_fs_select);
    }

    @Inject
    LayoutInflater mInflater;

    @Inject
    public CarouselAdapter(Context context)
    {
        // Resource id 0 because rows are inflated in getView from getResourceId, not by
        // ArrayAdapter.
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row already has the layout, so only a fresh row is inflated.
        if(row == null) {
            row = mInflater.inflate(getResourceId(), parent, false);
        }

        Social social = getItem(position);
        populateView(social, row);

        return row;
    }


    /**
     * The resource id corresponding to the layout that will display the item.
     * Override this if want to change the layout for your list items.
     * @return The layout resource id to inflate
     */
    public int getResourceId() {
        return R.layout.gallery_image;
    }

    public void populateView(Social social, View v) {
        // The containsKey check avoids unboxing a null Integer for an unmapped value.
        int resId = carouselMap.containsKey(social) ? carouselMap.get(social) : defaultId;
        v.setBackgroundResource(resId);
    }

}
