/*
 * Base for one page of a user's profile pager. It holds the user, inflates the chicklet_page
 * layout and fills its linear layout with headers and cells built from that user's profile data
 * for one social service. The expected order is setModel, then createView, then killView. setModel
 * clears the view so the next createView inflates a fresh one. killView cancels tracked tasks,
 * releases loaded images, empties the layout and ends with setModel(null). Subclasses pick their
 * service by overriding createView(container) to pass their Social to the two-argument form.
 */
package me.sonar.android.adapter.viewpager;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import me.sonar.android.R;
import me.sonar.android.connection.XmppHelper;
import me.sonar.android.model.Social;
import me.sonar.android.model.User;
import me.sonar.android.model.UserProfileDataEducation;
import me.sonar.android.model.UserProfileDataEmployment;
import me.sonar.android.model.UserProfileDataPerson;
import me.sonar.android.model.UserProfileDataString;
import me.sonar.android.model.UserProfileDataText;
import me.sonar.android.model.UserProfileWrapper;
import me.sonar.android.model.UserProfileWrapperDataEducation;
import me.sonar.android.model.UserProfileWrapperDataEmployment;
import me.sonar.android.model.UserProfileWrapperDataPerson;
import me.sonar.android.model.UserProfileWrapperDataString;
import me.sonar.android.model.UserProfileWrapperDataText;
import me.sonar.android.model.UserProfileWrapperInfo;
import me.sonar.android.utility.ActivityStarter;
import me.sonar.android.utility.SonarActivityHelper;
import me.sonar.android.utility.SonarImageLoader;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

@SuppressWarnings("rawtypes")
public abstract class Chicklet {

    @Inject LayoutInflater mInflater;
    @Inject SonarImageLoader sonarImageLoader;
    @Inject XmppHelper mXmppHelper;
    @Inject ActivityStarter mActivityStarter;
    @Inject Resources res;

    /**
     * Root of the inflated page. It is null until createView runs, and null again after setModel
     * or killView.
     */
    protected View mView;
    protected User mUser;

    /**
     * Image views that addProfileData creates for person cells, kept only so killView can release
     * exactly these.
     */
    ArrayList<ImageView> userBackgrounds = new ArrayList<ImageView>();
    ArrayList<ImageView> userIcons = new ArrayList<ImageView>();

    /**
     * Background tasks that killView cancels; replaced by a new empty list on every setModel.
     */
    protected List<RoboAsyncTask> tasks;
    /**
     * Header image that killView unbinds through the image loader.
     */
    ImageView headerIcon;

    /**
     * Reads the message that addProfileData stored in the clicked view's tag and opens a tweet
     * with it, labelled Chicklet Invite and naming the current user.
     */
    protected View.OnClickListener tweetOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String tweet = (String) v.getTag();
            mActivityStarter.startTweetActivity(tweet, "Chicklet Invite", mUser.getName());
        }
    };

    /**
     * The clicked view's tag must hold a URL string, which is opened in a view activity.
     */
    protected View.OnClickListener urlViewOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String url = (String) v.getTag();
            mActivityStarter.startViewActivity(url);
        }
    };

    /**
     * Drops any view built for an earlier user, so the pager's null check on getView rebuilds the
     * page. It also starts a fresh task list. killView calls this with null.
     */
    public void setModel(User user) {
        mUser = user;
        mView = null;
        tasks = new ArrayList<RoboAsyncTask>();
    }

    public View getView() {
        return mView;
    }

    /**
     * With no service given, the scroll view is hidden and the page stays empty.
     */
    public void createView(ViewGroup container) {
        createView(container, null);
    }

    /**
     * Must run after setModel, because initChickletData reads mUser.
     */
    public void createView(ViewGroup container, Social social) {

        Ln.d("Creating view for " + this.getClass().getSimpleName());
        mView = mInflater.inflate(R.layout.chicklet_page, container, false);

        initChickletData(social);

    }

    /**
     * Twitter and a null service both hide the scroll view. For any other service, each profile
     * wrapper is added in list order. A null or empty list returns early and leaves the scroll
     * view visible with nothing in it. The user's dictionary must hold an entry for the service.
     */
    protected void initChickletData(Social social) {

        if (social != null && social != Social.TWITTER) {

            List<UserProfileWrapper> userData = mUser.getDict().get(social).getData();

            if (userData == null || userData.isEmpty()) {
                return;
            }

            for (UserProfileWrapper data : userData) {
                addProfileData(data, (ViewGroup) mView.findViewById(R.id.linear_layout));
            }

        } else {

            mView.findViewById(R.id.chicklet_scrollview).setVisibility(View.GONE);

        }
    }

    /**
     * Tasks are cancelled before images are unbound. Then the tracked image lists are emptied and
     * the view tree is stripped. The closing setModel(null) leaves the chicklet ready for a new
     * setModel and createView.
     */
    public void killView() {

        Ln.d("Killing view for " + this.getClass().getSimpleName());

        cancelTasks();

        sonarImageLoader.unbind(headerIcon);

        // Person backgrounds only have their drawable cleared, while icons go through the loader's
        // unbind.
        for (ImageView imageView : userBackgrounds) {

            imageView.setImageDrawable(null);

        }

        for (ImageView imageView : userIcons) {
            sonarImageLoader.unbind(imageView);
        }

        // The next createView fills them again.
        userBackgrounds.clear();
        userIcons.clear();

        // Releases drawables across the whole page before its children are removed.
        SonarActivityHelper.unbindDrawables(mView);

        if (mView != null) {

            ((ViewGroup) mView).removeAllViews();

        }

        setModel(null);

    }

    /**
     * Picks a layout by the wrapper's concrete class. A text wrapper adds a header for each entry,
     * each followed by one single-line cell per body string. The string, person, education and
     * employment kinds add one header from the wrapper type, then one cell per entry. A null
     * wrapper is only logged, and any other kind throws UnsupportedOperationException carrying the
     * wrapper's text.
     */
    protected void addProfileData(UserProfileWrapper wrapper, ViewGroup container) {

        if (wrapper == null) {

            Ln.d("null data");

        } else if (wrapper instanceof UserProfileWrapperDataText) {

            List<UserProfileDataText> dataList = ((UserProfileWrapperInfo) wrapper).getData();

            for (UserProfileDataText data : dataList) {

                // Each view is added as soon as it is inflated, so headers and cells appear in the
                // order the data lists them.
                View header = mInflater.inflate(R.layout.global_header, container, false);
                container.addView(header);
                ((TextView) header).setText(getLocalizedString(data.getHeader()));

                List<String> body = data.getBody();

                for (String string : body) {

                    View cell = mInflater.inflate(R.layout.cell_text, container, false);
                    container.addView(cell);

                    TextView line1 = (TextView) cell.findViewById(R.id.chicklet_cell_line1);
                    TextView line2 = (TextView) cell.findViewById(R.id.chicklet_cell_line2);

                    line1.setText(string);
                    // The second line is hidden because a text cell carries a single string.
                    line2.setVisibility(View.GONE);

                }
            }

        } else if (wrapper instanceof UserProfileWrapperDataString) {

            View header = mInflater.inflate(R.layout.global_header, container, false);
            container.addView(header);
            ((TextView) header).setText(getLocalizedString(wrapper.getType()));

            List<UserProfileDataString> dataList = ((UserProfileWrapperDataString) wrapper).getData();

            for (UserProfileDataString data : dataList) {

                String string = data.getHeader();

                View cell = mInflater.inflate(R.layout.cell_text, container, false);
                container.addView(cell);

                TextView line1 = (TextView) cell.findViewById(R.id.chicklet_cell_line1);
                TextView line2 = (TextView) cell.findViewById(R.id.chicklet_cell_line2);

                line1.setText(string);
                line2.setVisibility(View.GONE);

            }

        } else if (wrapper instanceof UserProfileWrapperDataPerson) {

            View header = mInflater.inflate(R.layout.global_header, container, false);
            container.addView(header);
            ((TextView) header).setText(getLocalizedString(wrapper.getType()));

            List<UserProfileDataPerson> dataList = ((UserProfileWrapperDataPerson) wrapper).getData();

            for (UserProfileDataPerson data : dataList) {

                View cell = mInflater.inflate(R.layout.cell_info, container, false);
                container.addView(cell);

                ImageView background = (ImageView) cell.findViewById(R.id.chicklet_cell_bg);
                ImageView icon = (ImageView) cell.findViewById(R.id.chicklet_cell_icon);
                TextView line1 = (TextView) cell.findViewById(R.id.chicklet_cell_line1);

                // Cells become tappable only when the viewed user has a Twitter handle. The tag
                // stores the message that tweetOnClickListener sends.
                if (mUser.getTwitterHandle() != null) {

                    background.setBackgroundResource(R.drawable.chicklet_cell_tw_select);
                    background.setClickable(true);
                    background.setTag(data.getMessage());
                    background.setOnClickListener(tweetOnClickListener);

                }

                line1.setText(data.getHeader());

                sonarImageLoader.displayImage(data.getPhotoUrl(), icon, R.drawable.list_user_placeholder);

                // Recorded so that killView can release these views later.
                userBackgrounds.add(background);
                userIcons.add(icon);

            }

        } else if (wrapper instanceof UserProfileWrapperDataEducation) {

            View header = mInflater.inflate(R.layout.global_header, container, false);
            container.addView(header);
            ((TextView) header).setText(getLocalizedString(wrapper.getType()));

            List<UserProfileDataEducation> dataList = ((UserProfileWrapperDataEducation) wrapper).getData();

            for (UserProfileDataEducation data : dataList) {

                View cell = mInflater.inflate(R.layout.cell_text, container, false);
                container.addView(cell);

                TextView textView1 = (TextView) cell.findViewById(R.id.chicklet_cell_line1);
                TextView textView2 = (TextView) cell.findViewById(R.id.chicklet_cell_line2);

                textView1.setText(data.getSchoolName());

                // The field of study is optional. Without it, the second line is hidden rather
                // than left blank.
                if (data.getFieldOfStudy() != null) {

                    textView2.setText(data.getFieldOfStudy());

                } else {

                    textView2.setVisibility(View.GONE);

                }

            }

        } else if (wrapper instanceof UserProfileWrapperDataEmployment) {

            View header = mInflater.inflate(R.layout.global_header, container, false);
            container.addView(header);
            ((TextView) header).setText(getLocalizedString(wrapper.getType()));

            List<UserProfileDataEmployment> dataList = ((UserProfileWrapperDataEmployment) wrapper).getData();

            for (UserProfileDataEmployment data : dataList) {

                View cell = mInflater.inflate(R.layout.cell_text, container, false);
                container.addView(cell);

                TextView textView1 = (TextView) cell.findViewById(R.id.chicklet_cell_line1);
                TextView textView2 = (TextView) cell.findViewById(R.id.chicklet_cell_line2);

                textView1.setText(data.getCompanyName());

                // The job title is optional in the same way, and its line is hidden when the title
                // is missing.
                if (data.getTitle() != null) {

                    textView2.setText(data.getTitle());

                } else {

                    textView2.setVisibility(View.GONE);

                }

            }

        } else {

            throw new UnsupportedOperationException(wrapper.toString());

        }
    }

    /**
     * Maps a known wrapper type key to its localized resource string, and returns any key that
     * matches none of them unchanged. Employers and location match regardless of case, while the
     * constants must match exactly. The key must not be null, since equals is called on it.
     */
    private String getLocalizedString(String key) {

        if (key.equals(UserProfileWrapper.SHARED_FRIENDS)) {

            key = res.getString(R.string.shared_friends);

        } else if (key.equals(UserProfileWrapper.CURRENT_POSITIONS)) {

            key = res.getString(R.string.current_positions);

        } else if (key.equals(UserProfileWrapper.EDUCATION)) {

            key = res.getString(R.string.education);

        } else if (key.equalsIgnoreCase("employers")) {

            key = res.getString(R.string.employers);

        } else if (key.equalsIgnoreCase("location")) {

            key = res.getString(R.string.location);

        } else if (key.equals(UserProfileWrapper.INFO)) {

            key = res.getString(R.string.info);

        } else if (key.equals(UserProfileWrapper.OTHER_LIKES)) {

            key = res.getString(R.string.other_likes);

        } else if (key.equals(UserProfileWrapper.PAST_POSITIONS)) {

            key = res.getString(R.string.past_positions);

        } else if (key.equals(UserProfileWrapper.SHARED_CONNECTIONS)) {

            key = res.getString(R.string.shared_connections);

        } else if (key.equals(UserProfileWrapper.SHARED_EDUCATIONS)) {

            key = res.getString(R.string.shared_educations);

        } else if (key.equals(UserProfileWrapper.SHARED_EMPLOYMENTS)) {

            key = res.getString(R.string.shared_employments);

        } else if (key.equals(UserProfileWrapper.SHARED_GROUPS)) {

            key = res.getString(R.string.shared_groups);

        } else if (key.equals(UserProfileWrapper.SHARED_HOMETOWNS)) {

            key = res.getString(R.string.shared_hometowns);

        } else if (key.equals(UserProfileWrapper.SHARED_LIKES)) {

            key = res.getString(R.string.shared_likes);

        } else if (key.equals(UserProfileWrapper.SHARED_LOCATION)) {

            key = res.getString(R.string.shared_location);

        }

        return key;

    }

    /**
     * Null entries are skipped, and cancel(true) allows a running task to be interrupted. The list
     * is cleared afterwards, so a second call does nothing. tasks must not be null, which setModel
     * ensures.
     */
    protected void cancelTasks() {

        if (!tasks.isEmpty()) {

            for (RoboAsyncTask task : tasks) {

                if (task != null) {

                    task.cancel(true);

                }

            }

            tasks.clear();

        }

    }

}
