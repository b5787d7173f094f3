/*
 * Adapts a mixed list of ListObject rows to a ListView: each item supplies its view type, its
 * layout and its binding code, and the adapter only inflates and recycles rows. View types are
 * ListViewType ordinals, so a row handed back for reuse always comes from the same layout. The
 * adapter also releases image-loader bindings held by items when they are removed or the list is
 * cleared. It also offers lookups by type that start from the end of the list.
 */
package me.sonar.android.adapter.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.google.inject.Inject;

import me.sonar.android.model.InviteContact;
import me.sonar.android.utility.SonarImageLoader;

import roboguice.util.Ln;

/**
 * Supports arbitrary views per row and recycling of views per row.
 */
public class SonarListAdapter extends ArrayAdapter<ListObject>
{
    @Inject LayoutInflater mInflater;
    @Inject SonarImageLoader sonarImageLoader;

    /**
     * Fixed at class load from the enum size, so adding a ListViewType constant raises the view
     * type count with it.
     */
    private static final int mTypes = ListViewType.values().length;

    @Inject
    public SonarListAdapter(Context context)
    {
        super(context, 0);
    }

    @Override
    public int getItemViewType(int position)
    {
        // A HEADER item returns 2 and a FRIEND item returns 13, and both stay below
        // getViewTypeCount as ListView requires.
        return getItem(position).getType().ordinal();
    }

    @Override
    public int getViewTypeCount()
    {
        return mTypes;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        View row = view;
        ListObject object = getItem(position);

        // Inflate the first of each resource type
        if (row == null) {
            // The parent is passed so the layout params resolve, but attachToRoot is false because
            // the ListView attaches the row itself.
            row = mInflater.inflate(object.getResourceId(), parent, false);
        }

        // populate runs for fresh and recycled rows alike, so each ListObject must reset every
        // view property it changes.
        object.populate(row);
        return row;
    }

    @Override
    public void clear()
    {
        // Bindings are released while the items are still present, because unbindAll walks the
        // current contents.
        unbindAll();
        super.clear();
    }

    @Override
    public void remove(ListObject listObject)
    {
        super.remove(listObject);
        // Here removal comes first and unbinding second; any exception from unbinding is logged
        // with Ln.d and not rethrown.
        try {
            sonarImageLoader.unbind(listObject.getImageView());
        } catch (Exception e) {
            Ln.d(e);
        }
    }

    public void removeAt(int position)
    {
        try {
            // An out-of-range position or a failing unbind is caught and logged, and because
            // unbind runs first, a failing unbind leaves the item in the list.
            ListObject listObject = getItem(position);
            sonarImageLoader.unbind(listObject.getImageView());
            super.remove(listObject);
        } catch (Exception e) {
            Ln.d(e);
        }
    }

    public void unbindAll()
    {
        int n = getCount();
        for (int i = 0; i < n; i++) {
            ListObject listObject = getItem(i);
            ImageView imageView = listObject.getImageView();
            // Items that never call setImageView, such as headers or dividers, have no image view
            // and are skipped.
            if (imageView != null) {
                sonarImageLoader.unbind(imageView);
            }
        }
    }

    /**
     * Returns null if it doesn't exist.
     */
    public ListObject getLastItem()
    {
        return isEmpty() ? null : getItem(getCount()-1);
    }

    public ListObject getSecondLastItem()
    {
        // Returns null for lists of zero or one item, and with three items it returns the item at
        // position 1.
        return getCount()<2 ? null : getItem(getCount()-2);
    }

    /**
     * Returns last instance of this type in the list. If it doesn't exist, it returns null.
     */
    public ListObject getLastInstanceOf(ListViewType type)
    {
        if (!isEmpty()) {
            int n = getCount();
            // Scans backward and returns the first match, so for types [HEADER, FRIEND, HEADER]
            // and HEADER it returns the item at position 2.
            for (int i = n-1; i > -1; --i) {
                if (getItem(i).getType().ordinal()==type.ordinal()) {
                    return getItem(i);
                }
            }
        }
        return null;
    }

    /**
     * Returns the position of the last instance of this type in the list. If it doesn't exist, it returns -1.
     */
    public int getPositionOfLastInstanceOf(ListViewType type)
    {
        if (!isEmpty()) {
            int n = getCount();
            // Uses the same backward scan as getLastInstanceOf but returns the index, so for
            // [HEADER, FRIEND, HEADER] and FRIEND the result is 1.
            for (int i = n-1; i > -1; --i) {
                if (getItem(i).getType().ordinal()==type.ordinal()) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public boolean isEnabled(int position) {
        if (getItemViewType(position) == ListViewType.INVITECONTACT.ordinal()) {
            // Invite rows are clickable only while their contact has not been invited, and every
            // other type falls back to ArrayAdapter's default.
            return !((InviteContact) getItem(position).getModel()).getInvited();
        }
        return super.isEnabled(position);
    }
}
