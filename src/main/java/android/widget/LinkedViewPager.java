package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * View pager that moves a second pager along with it: while this pager scrolls, the followed pager
 * shows the same page and the same fraction of the way to the next one, whatever its width. The
 * followed pager does not move this one.
 */
public class LinkedViewPager extends ViewPager {

    private ViewPager mFollowViewPager;

    public LinkedViewPager(Context context) {
        super(context);
    }

    public LinkedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFollowViewPager(ViewPager followViewPager) {
        mFollowViewPager = followViewPager;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        if (mFollowViewPager == null) {
            return;
        }
        // The follower's current page is kept at the left page shown, so the pages on both sides
        // of it are built.
        if (mFollowViewPager.getCurrentItem() != position) {
            mFollowViewPager.setCurrentItem(position, false);
        }
        int pageWidth = mFollowViewPager.getWidth() - mFollowViewPager.getPaddingLeft()
                - mFollowViewPager.getPaddingRight() + mFollowViewPager.getPageMargin();
        mFollowViewPager.scrollTo((int) ((position + offset) * pageWidth), mFollowViewPager.getScrollY());
    }
}
