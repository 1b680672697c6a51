/*
 * Shows a two-page ViewPager, offers then contacts, under two action bar tabs kept in step both
 * ways. Selecting a tab moves the pager, and swiping the pager selects the matching tab. Tab index
 * and page index must line up, so the tab order here has to match the position switch in
 * PagerAdapter.getItem. The base toolbar steps are overridden empty so the tabs stay on the
 * window's action bar.
 */
package eu.quatavan;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;

import com.google.inject.Inject;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.model.MenuListFragment;
import eu.quatavan.model.SlidingMenuManager;
import eu.quatavan.model.conversation.ContactListFragment;
import eu.quatavan.model.monitor.MonitorOffersFragment;

public class MonitorActivity extends BaseActionBarActivity {
    private ViewPager mPager;
    private PagerAdapter mAdapter;
    @Inject
    private SlidingMenuManager mSlidingMenuManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monitor__activity);

        mPager = (ViewPager) findViewById(R.id.pager);
        mAdapter = new PagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);

        mSlidingMenuManager.attach(0).left(new MenuListFragment());

        final ActionBar bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {}

            @Override
            public void onTabSelected(ActionBar.Tab arg0, FragmentTransaction arg1) {
                mPager.setCurrentItem(arg0.getPosition());
            }

            @Override
            public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {}
        };

        bar.addTab(bar.newTab().setText(R.string.monitor_tab_offers).setTabListener(tabListener));
        bar.addTab(bar.newTab().setText(R.string.monitor_tab_routes).setTabListener(tabListener));

        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                // Selecting the tab fires onTabSelected, which calls setCurrentItem with the same
                // position. ViewPager ignores a move to the page it already shows, so the two
                // listeners do not loop.
                getSupportActionBar().setSelectedNavigationItem(position);
            }
        });
    }

    /**
     * The tabs above are the window's own action bar's (the theme the manifest gives this screen
     * has one); the toolbar that the base activity puts in its place cannot hold tabs.
     */
    @Override
    protected void injectToolbar() {
    }

    /**
     * Left empty for the same reason as injectToolbar, so this base step never replaces the action
     * bar that holds the tabs.
     */
    @Override
    protected void switchActionBar2Toolbar() {
    }

    private class PagerAdapter extends FragmentPagerAdapter {
        /**
         * Must equal both the number of tabs added in onCreate and the cases in getItem; 2 covers
         * positions 0 and 1.
         */
        private static final int NUM_PAGES = 2;

        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * FragmentPagerAdapter asks only for positions below getCount, and only when it holds no
         * fragment for that position yet. So while NUM_PAGES is 2, the default branch is not
         * reached.
         */
        @Override
        public Fragment getItem(int position) {
            BaseListFragment fragment;
            switch (position) {
                case 0:
                    fragment = new MonitorOffersFragment();
                    break;
                case 1:
                    fragment = new ContactListFragment();
                    break;
                default:
                    throw new RuntimeException("That cannot happend");
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
