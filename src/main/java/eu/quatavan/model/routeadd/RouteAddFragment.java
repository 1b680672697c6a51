/*
 * Hosts the route-adding wizard: a non-swipeable pager with two pages, the route first and then
 * the additional details, and one RouteData shared by both pages. When a page calls next(),
 * gotoNextStep checks the pager position. Before the last page, the current page fills the data,
 * the next page configures itself from it, and the pager moves on. On the last page, the data is
 * filled and an AddRoute request is built from it. Back moves the pager one page back until the
 * first page. The adapter keeps references to the live page fragments by position, and that is how
 * the pages are reached.
 */
package eu.quatavan.model.routeadd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.UnswipeableViewPager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.R;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.maps.OtoRoute;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.rest.model.route.RouteApi;
import eu.quatavan.rest.model.route.Visibility;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RouteAddFragment extends BaseFragment
        implements
        BaseFragment.OnBackPressedFragment,
        RouteAddBaseFragment.OnNextStepListener {

    private static final String TAG = "eu.quatavan.model.routeadd.RouteAddFragment";

    @BindView(R.id.pager)  UnswipeableViewPager mPager;
    @BindView(R.id.loader) FrameLayout          mLoader;

    private RouteData mData;

    private RouteAddFragmentAdapter mPagerAdapter;

    public RouteAddFragment() {
        // One RouteData per fragment instance, shared by every page through fill and configure.
        mData = new RouteData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_add__fragment, container, false);
        ButterKnife.bind(this, view);

        mPagerAdapter = new RouteAddFragmentAdapter(getChildFragmentManager());
        // A limit of NUM_PAGES - 1, which is 1, keeps both pages instantiated. next() depends on
        // this, because getFragment(currentPos + 1) must find the following page already in the
        // adapter's map.
        mPager.setOffscreenPageLimit(RouteAddFragmentAdapter.NUM_PAGES - 1);
        mPager.setAdapter(mPagerAdapter);
        // The wizard opens on the route page without animation.
        mPager.setCurrentItem(RouteAddFragmentAdapter.PAGE_ROUTE, false);

        mLoader.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The current page fills the data before the next page configures, so the next page sees the
     * values just entered. For example, at position 0, page 0 fills, page 1 configures, and the
     * pager animates to 1. gotoNextStep calls this only while currentPos + 1 is below getCount().
     */
    private void next() {
        int currentPos = mPager.getCurrentItem();
        RouteAddBaseFragment currentFragment = mPagerAdapter.getFragment(currentPos);
        RouteAddBaseFragment nextFragment = mPagerAdapter.getFragment(currentPos + 1);
        currentFragment.fill(mData);
        nextFragment.configure(mData);
        mPager.setCurrentItem(currentPos + 1, true);
    }

    private void publish() {
        // The last page's inputs are written into mData before the builder reads them.
        RouteAddBaseFragment currentFragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
        currentFragment.fill(mData);

        RouteApi.Builder.AddRoute builder = new RouteApi.Builder.AddRoute(true);
        builder.setRoute(mData.route)
                .setType(mData.type)
                .setPrice(mData.price)
                .setCompanyCar(mData.isCompanyCar)
                .setPriceNegotiable(mData.isPriceNegotiable)
                .setRooms(mData.rooms)
                .setDescription(mData.description)
                .setCarnet(mData.idCarnet, mData.visibility);

        // A SET term gives a single date. A PERIODIC term gives days together with a date. Any
        // other DateType adds no date to the builder. termThere must be non-null here.
        switch (mData.termThere.type) {
            case SET: builder.setDate(mData.termThere.date, true); break;
            case PERIODIC: builder.setDays(mData.termThere.days, mData.termThere.date); break;
        }
    }

    private void publishBack() {
        RouteApi.Builder.AddRoute builder = new RouteApi.Builder.AddRoute(true);
        // Reverses a clone rather than mData.route itself, so the outbound route held in mData
        // keeps its direction. Every other field is copied as for the outbound trip.
        builder.setRoute(mData.route.clone().reverse())
                .setType(mData.type)
                .setPrice(mData.price)
                .setCompanyCar(mData.isCompanyCar)
                .setPriceNegotiable(mData.isPriceNegotiable)
                .setRooms(mData.rooms)
                .setDescription(mData.description)
                .setCarnet(mData.idCarnet, mData.visibility);

        // Follows the same date rules as publish, applied to termBack, which must be non-null.
        switch (mData.termBack.type) {
            case SET: builder.setDate(mData.termBack.date, true); break;
            case PERIODIC: builder.setDays(mData.termBack.days, mData.termBack.date); break;
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if (mPager.getCurrentItem() > 0) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
            handled = true;
        }
        return handled;
    }

    @Override
    public void gotoNextStep(Fragment fragment) {
        int currentPos = mPager.getCurrentItem();
        if (currentPos < mPagerAdapter.getCount() - 1) {
            next();
        } else {
            publish();
        }
    }

    /**
     * Collects the wizard's input. Its fields are package-private and are written by the pages'
     * fill and read by publish and publishBack.
     */
    public static class RouteData {

        /**
         * Describes the schedule for one direction. days is used only with a PERIODIC type, and
         * date is used with both SET and PERIODIC.
         */
        public static class Term {
            public enum Direction {
                THERE,
                BACK
            };
            public Date              date;
            public Integer           days;
            public Route.DateType    type;
            public Direction         direction;
        };

        /**
         * Holds the outbound route. publishBack derives the return route from a reversed clone of
         * it.
         */
        OtoRoute    route;
        Term        termThere;
        Term        termBack;
        Route.Type  type;
        Float       price;
        Integer     rooms;
        boolean     isCompanyCar;
        boolean     isPriceNegotiable;
        Integer     idCarnet;
        String      description;
        Visibility  visibility;
    }

    /**
     * Creates the two page fragments and tracks which of them currently exist.
     */
    private static class RouteAddFragmentAdapter extends FragmentPagerAdapter {

        public static final int PAGE_ROUTE      = 0;
        public static final int PAGE_ADDITIONAL = 1;

        /**
         * Equals 2, one past the last page index.
         */
        public static final int NUM_PAGES = PAGE_ADDITIONAL + 1;

        /**
         * Maps a position to its live page. Entries are added in instantiateItem and removed in
         * destroyItem, so getFragment returns null for a page that is not instantiated.
         */
        private Map<Integer,RouteAddBaseFragment> mPageReferenceMap;

        public RouteAddFragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            mPageReferenceMap = new HashMap<>();
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than the two pages return null. getCount keeps the pager within
            // them.
            Fragment fragment = null;
            Bundle args;
            switch (position) {
                case(PAGE_ROUTE):
                    fragment = new RouteAddRouteFragment();
                    break;
                case(PAGE_ADDITIONAL):
                    args = new Bundle();
                    fragment = new RouteAddAdditionalFragment();
                    fragment.setArguments(args);
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment that the FragmentManager already holds instead
            // of calling getItem. Recording the position here covers both newly created and reused
            // pages.
            RouteAddBaseFragment createdFragment = (RouteAddBaseFragment) super.instantiateItem(container, position);
            mPageReferenceMap.put(position, createdFragment);
            return createdFragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mPageReferenceMap.remove(position);
        }

        public RouteAddBaseFragment getFragment(int key) {
            return mPageReferenceMap.get(key);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
