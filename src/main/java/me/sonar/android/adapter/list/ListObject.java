package me.sonar.android.adapter.list;

import android.view.View;
import android.widget.ImageView;

/**
 * The base class for all ListObjects.
 * There is no enforced relationship between types, and any T can be constructed and passed into the SonarListAdapter.
 * populate(View) is responsible for associating T to the View.
 * getType() determines the view type; the adapter inflates the layout from getResourceId() and calls populate.
 * <p/>
 * Your class should be small. Don't pass in the entire activity, just more values required for the list.
 * Your class doesn't need its own handling. Let the adapter handle it.
 */
public abstract class ListObject<T>
{
    /**
     * Set through setModel before the adapter calls populate.
     */
    protected T mModel;
    /**
     * Set during populate; the adapter unbinds the image loader from it on remove and clear. It is
     * null for rows without an image.
     */
    protected ImageView imageView;
    protected View view;
    protected long time;

    public void setModel(T model)
    {
        this.mModel = model;
    }

    public T getModel()
    {
        return mModel;
    }

    public void setImageView(ImageView imageView)
    {
        this.imageView = imageView;
    }

    public ImageView getImageView()
    {
        return imageView;
    }

    public View getView()
    {
        return view;
    }

    public void setView(View view)
    {
        this.view = view;
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public abstract ListViewType getType();

    public abstract int getResourceId();

    public abstract void populate(View view);
    
    
    /**
     * Equality looks only at the model, not at type or view. ArrayAdapter.remove relies on this
     * equals.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof ListObject)) return false;

        ListObject that = (ListObject) o;

        // Two null models are equal.
        if (mModel != null ? !mModel.equals(that.mModel) : that.mModel != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // 0 for a null model, consistent with equals.
        return mModel != null ? mModel.hashCode() : 0;
    }
}
