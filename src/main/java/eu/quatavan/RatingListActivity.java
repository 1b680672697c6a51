/*
 * Shows ratings in three swipeable tabs: ratings to give, given and received. Each tab is a
 * RatingListFragment created for its RatingApi type. The tab strip is linked to the pager, so
 * titles come from the adapter.
 */
package eu.quatavan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.rating.RatingListFragment;
import eu.quatavan.rest.model.rating.RatingApi;

public class RatingListActivity extends BaseActionBarActivity {

    @BindView(R.id.pager)
    ViewPager mPager;
    @BindView(R.id.tabs)
    TabLayout mTabs;

    private PagerAdapter mAdapter;

    @Override
    protected int getContentLayoutResId() {
        return R.layout.rating_list__activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class is already finishing the activity, the views are never bound.
        if(isFinishing()) {
            return;
        }
        ButterKnife.bind(this);

        mAdapter = new PagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        // A limit of 2 keeps all three pages alive. For example, from page 0 both neighbours stay
        // loaded, so switching tabs never rebuilds a list.
        mPager.setOffscreenPageLimit(2);
        mTabs.setupWithViewPager(mPager);
    }

    /**
     * The page index maps to a type: 0 is TO_GIVE, 1 is GIVEN, 2 is RECEIVED. getItem and
     * getPageTitle must use the same order, or titles will not match their lists.
     */
    private class PagerAdapter extends FragmentPagerAdapter {
        private static final int NUM_PAGES = 3;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return RatingListFragment.newInstance(RatingApi.Type.TO_GIVE);
                case 1:
                    return RatingListFragment.newInstance(RatingApi.Type.GIVEN);
                case 2:
                    return RatingListFragment.newInstance(RatingApi.Type.RECEIVED);
                default:
                    // The pager only asks for positions below getCount(), which is 3.
                    throw new RuntimeException("That cannot happen");
            }
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.rating_to_give);
                case 1:
                    return getString(R.string.rating_given);
                case 2:
                    return getString(R.string.rating_received);
            }
            // Positions outside 0 to 2 get no title.
            return null;
        }
    }
}
