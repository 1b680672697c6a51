/*
 * Lets a FragmentPagerAdapter replace the fragment shown at a page. swapFragmentAtPos queues the
 * new fragment, removes the old one at once and marks it deleted. notifyDataSetChanged then makes
 * the pager ask getItemPosition, which answers POSITION_NONE for the deleted fragment, so that
 * page is rebuilt. getItem then hands the queued fragment to the subclass. instantiateItem and
 * destroyItem keep a map of live fragments by position.
 */
package eu.quatavan.lib.viewpager;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import eu.quatavan.util.Utility;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseFragmentPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {

    private static final String TAG = BaseFragmentPagerAdapter.class.getName();

    // remember fragments's positions
    private Map<Integer, T> mFragments = new HashMap<>();
    // new fragments to be created for position
    private Map<Integer, T> mNewFragments = new HashMap<>();
    // fragments to be deleted
    private Map<Integer, T> mDeletedFragments = new HashMap<>();

    private FragmentManager mFragmentManager;

    public BaseFragmentPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
        mFragmentManager = fm;
    }

    /**
     * Swap fragment for a page
     *
     * @param currentItem The item position to be replaced
     * @param fragment The fragment to put
     */
    public void swapFragmentAtPos(int currentItem, T fragment) {

        // The fragment is queued even when no fragment is live at this position; getItem hands it
        // over whenever that page is next created.
        mNewFragments.put(currentItem, fragment);

        Fragment oldFragment = mFragments.get(currentItem);

        if (oldFragment != null) {
            // commitNow removes the fragment synchronously, so the next instantiateItem cannot
            // find the old fragment by its tag and must call getItem.
            mFragmentManager.beginTransaction().remove(oldFragment).commitNow();
            mDeletedFragments.put(currentItem, (T) oldFragment);
            notifyDataSetChanged();
        }
    }

    public T getFragment(int position) {
        return mFragments.get(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        T fragment = (T) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        // Drops the position so getFragment returns null for pages that are not currently
        // instantiated.
        mFragments.remove(position);
    }
    @Override
    public int getItemPosition(@NonNull Object fragmentObject) {
        // remove fragment to be deleted and set the one to add
        if (mDeletedFragments.containsValue(fragmentObject)) {
            // Each deleted fragment answers POSITION_NONE once and is then forgotten, so later
            // queries fall back to the superclass answer.
            Utility.Collections.removeValue(mDeletedFragments, fragmentObject);

            return POSITION_NONE;
        } else {
            return super.getItemPosition(fragmentObject);
        }
    }

    @Override
    public T getItem(int position) {

        // The subclass may use or ignore the queued fragment; the queue entry is cleared only when
        // that exact instance is returned, so an ignored one waits for the next creation.
        T fragment = getItem(position, mNewFragments.get(position));
        if (fragment == mNewFragments.get(position))
            mNewFragments.remove(position);
        return fragment;
    }

    /**
     * fragment is the one queued by swapFragmentAtPos for this position, or null if none is
     * queued.
     */
    public abstract T getItem(int position, T fragment);
}
