/*
 * Shows a five-page onboarding walkthrough built from two linked pagers: an outer pager of text
 * pages that the user swipes, and an inner pager of screenshots inside a phone frame. onCreate
 * binds the views and gives each pager its adapter. It hands the inner pager to the outer one
 * through setFollowViewPager, then attaches the page indicator and a scroll listener to the outer
 * pager. The listener fades the phone frame in as the first page is swiped away, and both adapters
 * share a base that builds each page view once and reuses it. The last page's button records that
 * the walkthrough was seen, opens the home activity and finishes this one.
 */
package eu.quatavan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinkedViewPager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.viewpagerindicator.PageIndicator;

import eu.quatavan.base.Base;
import eu.quatavan.base.BaseAppCompatActivity;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.ViewHelper;

import java.util.ArrayList;

public class WalkthroughActivity
        extends BaseAppCompatActivity {

    /**
     * Both adapters return this as their page count, and each adapter's switch handles only
     * positions 0 to 4, so changing it needs matching cases in both switches.
     */
    private static final int NUM_PAGES = 5;

    @BindView(R.id.phone_frame)
    RelativeLayout mPhoneFrame;

    @BindView(R.id.pager)
    LinkedViewPager mPager;

    @BindView(R.id.inner_pager)
    LinkedViewPager mFramePager;

    @BindView(R.id.indicator)
    PageIndicator mIndicator;

    private PagerAdapter mFramePageAdapter;
    private PagerAdapter mPageAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.walkthrough__activity);
        // Must run after setContentView, because it fills the four bound fields from the inflated
        // layout; they are null until then.
        ButterKnife.bind(this);


        // The frame starts fully transparent because the first page is a welcome screen; the
        // scroll listener raises the alpha while page 0 is swiped away.
        mPhoneFrame.setAlpha(0);
        mFramePageAdapter = new PageFrameViewAdapter();
        mFramePager.setAdapter(mFramePageAdapter);
        mPageAdapter = new PageViewAdapter();
        mPager.setAdapter(mPageAdapter);
        mPager.setFollowViewPager(mFramePager);
        // The listener is an instance field initializer, so it is already set when onCreate runs.
        mPager.addOnPageChangeListener(mListener);
        mIndicator.setViewPager(mPager);
    }


    ViewPager.OnPageChangeListener mListener = new ViewPager.SimpleOnPageChangeListener() {
        // AccelerateInterpolator with factor 2 maps x to x to the fourth power, so the frame stays
        // faint early in the swipe: offset 0.5 gives alpha 0.0625 and offset 0.9 gives about 0.66.
        Interpolator mInterpolator = new AccelerateInterpolator(2);

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the left-hand page of the scroll, so the fade only runs between pages 0
            // and 1; on later pages the alpha keeps the last value set here.
            if (position == 0) {
                mPhoneFrame.setAlpha(mInterpolator.getInterpolation(positionOffset));
            }
        }
    };


    /**
     * Base adapter that builds each page view once and keeps it in mPageViews at the index of its
     * position, so a page swiped back into range reuses the same view instance.
     */
    abstract static class CachedPagerAdapter extends PagerAdapter {

        private ArrayList<View> mPageViews = new ArrayList<>();


        public CachedPagerAdapter() {
        }


        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The cached views themselves are the keys that instantiateItem returns.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view from the pager; the view stays in the cache for the next
            // instantiateItem at this position.
            container.removeView(mPageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Fills every gap so that the list index always equals the position: with views 0 and
            // 1 cached, a request for position 3 builds views 2 and 3 in order.
            for (int i = mPageViews.size(); i <= position; i++) {
                mPageViews.add(instantiateView(container, i));
            }

            // addView throws if the view still has a parent, so this relies on destroyItem having
            // run for this position before it is instantiated again.
            container.addView(mPageViews.get(position));

            return mPageViews.get(position);
        }


        /**
         * Called once per position, in increasing order, by instantiateItem; the returned view
         * must not yet be attached to a parent.
         */
        protected abstract View instantiateView(ViewGroup container, int position);
    }

    /**
     * Inner-pager adapter that puts one screenshot image into each page, with pages 0 and 1
     * showing the same image.
     */
    class PageFrameViewAdapter extends CachedPagerAdapter {

        @Override
        protected View instantiateView(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());

            // With a null root, the inflated view is returned unattached, and instantiateItem adds
            // it to the pager later.
            View view =
                    inflater.inflate(R.layout.walkthrough_layer_image, null);


            switch (position) {
                case 0:
                    initFramePagerView(view, R.drawable.walkthrough_1);
                    break;
                case 1:
                    initFramePagerView(view, R.drawable.walkthrough_1);
                    break;
                case 2:
                    initFramePagerView(view, R.drawable.walkthrough_2);
                    break;
                case 3:
                    initFramePagerView(view, R.drawable.walkthrough_3);
                    break;
                case 4:
                    initFramePagerView(view, R.drawable.walkthrough_4);
                    break;
            }

            return view;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }


        /**
         * Expects the inflated layout to contain an ImageView with the id image.
         */
        public void initFramePagerView(View view, int resId) {

            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            imageView.setImageResource(resId);

        }


    }


    /**
     * Outer-pager adapter: page 0 is the welcome page, pages 1 to 3 show a text and a subtext, and
     * page 4 shows a text plus the finishing button.
     */
    class PageViewAdapter extends CachedPagerAdapter {

        @Override
        protected View instantiateView(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());

            View view = null;


            switch (position) {
                case 0:
                    view = inflater.inflate(R.layout.walkthrough_page0, null);
                    ViewHelper.setBackground(view, null);
                    SpannableStringBuilder ssb = new SpannableStringBuilder();

                    TextView title = (TextView) view.findViewById(R.id.title);

                    ssb.append(getString(R.string.welcome));
                    ssb.append("\n");
                    // The RelativeSizeSpan(0.8f) passed with the second line scales the text it
                    // covers to 80% of the title size.
                    ssb.append(getString(R.string.in), new RelativeSizeSpan(0.8f));

                    title.setText(ssb);


                    ImageView icon = (ImageView) view.findViewById(R.id.swipe_icon);
                    // Draws the FontAwesome angle-right glyph as a white 32dp drawable beside the
                    // swipe hint.
                    icon.setImageDrawable(new IconDrawable(WalkthroughActivity.this, FontAwesomeIcons.fa_angle_right)
                            .colorRes(R.color.white).sizeDp(32));


                    TextView tv = (TextView) view.findViewById(R.id.swipe_text);
                    tv.setOnClickListener(v -> {
                        // Smooth-scrolls to page 1 exactly as a swipe would, so the scroll
                        // listener also fades the phone frame in.
                        mPager.setCurrentItem(1, true);
                    });


                    break;
                case 1:
                    view = inflater.inflate(R.layout.walkthrough_page, null);
                    initPagerView(view, getString(R.string.walk_page1_text), getString(R.string.walk_page1_subtext));
                    break;
                case 2:
                    view = inflater.inflate(R.layout.walkthrough_page, null);
                    initPagerView(view, getString(R.string.walk_page2_text), getString(R.string.walk_page2_subtext));
                    break;
                case 3:
                    view = inflater.inflate(R.layout.walkthrough_page, null);
                    initPagerView(view, getString(R.string.walk_page3_text), getString(R.string.walk_page3_subtext));
                    break;
                case 4:
                    view = inflater.inflate(R.layout.walkthrough_page, null);
                    // Passing a null subtext makes initPagerView hide the subtext view on this
                    // last page.
                    initPagerView(view, getString(R.string.walk_page4_text), null);
                    Button done = (Button) view.findViewById(R.id.dropdown_button);
                    // The button is made visible only here, so pages 1 to 3 keep the visibility
                    // defined in the layout.
                    done.setVisibility(View.VISIBLE);
                    done.setOnClickListener(v -> {
                        OtoPreferences.getInstance().setWalkthroughSeen(true);

                        Intent intent = new Intent(WalkthroughActivity.this, Base.HOME_ACTIVITY);
                        Base.startActivity(WalkthroughActivity.this, intent);
                        // Finishing removes the walkthrough from the back stack, so pressing back
                        // from the home screen does not return here.
                        finish();
                    });
                    break;
            }

            return view;
        }

        private void initPagerView(View view, String sText, String ssText) {
            TextView text = (TextView) view.findViewById(R.id.dropdown_text);
            TextView subtext = (TextView) view.findViewById(R.id.subtext);
            // TextUtils.isEmpty treats null and "" the same; either one sets the view to GONE,
            // which frees its space instead of leaving a blank line.
            if (!TextUtils.isEmpty(sText)) {
                text.setText(sText);
            } else {
                text.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(ssText)) {
                subtext.setText(ssText);

            } else {
                subtext.setVisibility(View.GONE);
            }

        }


        @Override
        public int getCount() {
            return NUM_PAGES;
        }

    }
}
