/*
 * Base pager adapter whose add and remove steps work on the pageViews list of FacePagerAdapter.
 * instantiateItem adds the view at a position to the ViewPager and returns that same view as the
 * page key, and destroyItem removes it again. Subclasses supply the page count and the view-to-key
 * check; because the key is the view itself, an identity comparison matches them. The remaining
 * hooks take no action, report every page at full width and save no state.
 */
package app.pager.adapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.chat.adapter.FacePagerAdapter;

/**
 * Base class providing the adapter to populate pages inside of a {@link ViewPager}.
 * The pages are the views held by {@link FacePagerAdapter}.
 */
public abstract class PagerAdapterBase extends PagerAdapter {
    /** Constant value for {@link #getItemPosition} */
    public static final int POSITION_UNCHANGED = -1;

    public PagerAdapterBase() {
        new DataSetObservable();
    }

    /**
     * Return the number of views available.
     */
    public abstract int getCount();

    /**
     * Create the page for the given position by adding its view to the container.
     *
     * @param container The containing View in which the page will be shown.
     * @param position The page position to be instantiated.
     * @return Returns the view added for the page.
     */
    public Object instantiateItem(ViewGroup container, int position) {
        // Casts this to FacePagerAdapter and the container to ViewPager; any other subclass or
        // container throws ClassCastException here and in destroyItem.
        FacePagerAdapter adapter = (FacePagerAdapter) this;
        ((ViewPager) container).addView(adapter.pageViews.get(position));
        // Returns the same list entry it added, so the key handed to isViewFromObject is the page
        // view itself.
        return adapter.pageViews.get(position);
    }

    /**
     * Remove the page for the given position from its container.
     *
     * @param container The containing View from which the page will be removed.
     * @param position The page position to be removed.
     * @param object The same object that was returned by
     * {@link #instantiateItem(ViewGroup, int)}.
     */
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Finds the view by position rather than by the object argument, so the list must hold the
        // same view at that position until the page is destroyed.
        FacePagerAdapter adapter = (FacePagerAdapter) this;
        ((ViewPager) container).removeView(adapter.pageViews.get(position));
    }

    public void startUpdate(ViewGroup container) {
    }

    public void finishUpdate(ViewGroup container) {
    }

    /**
     * Determines whether a page View is associated with a specific key object
     * as returned by {@link #instantiateItem(ViewGroup, int)}.
     *
     * @param view Page View to check for association with <code>object</code>
     * @param object Object to check for association with <code>view</code>
     * @return true if <code>view</code> is associated with the key object <code>object</code>
     */
    public abstract boolean isViewFromObject(View view, Object object);

    public void notifyDataSetChanged() {
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        synchronized(this) {
        }
    }

    public void setPrimaryItem(ViewGroup container, int position, Object object) {

    }

    /**
     * @return always {@link #POSITION_UNCHANGED}
     */
    public int getItemPosition() {
        // Returns -1 for every page.
        return POSITION_UNCHANGED;
    }

    public float getPageWidth() {
        // 1.0F makes each page fill the whole width of the pager.
        return 1.0F;
    }

    public Parcelable saveState() {
        // Null means the pager has no adapter state to restore.
        return null;
    }

}
