/*
 * Launches with no stored login, so the walkthrough shows first. A synthetic tap on the page
 * indicator moves the pager one page on. Finishing leads to login, and a second launch skips the
 * walkthrough.
 */
package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The walkthrough before the first screen: paged with its indicator, then never again. */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughTest {

    @Test
    public void walkthroughIsPagedThenNotShownAgain() throws Exception {
        Activity walkthrough = AppDriver.launch();
        assertEquals(WalkthroughActivity.class, walkthrough.getClass());
        assertTrue(AppDriver.texts(walkthrough).containsAll(List.of("Welcome\nto shared rides", "Swipe to see how it works")));

        // a tap on the indicator right of the current dot goes one page on
        View indicator = walkthrough.findViewById(R.id.indicator);
        // 90% of the width lands right of the first, current dot; half the height hits the dots'
        // row.
        float x = indicator.getWidth() * 0.9f;
        float y = indicator.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        indicator.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, 50 ms apart, form one tap.
        indicator.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Following lets the page change settle before the pager is read.
        AppDriver.follow(walkthrough);
        assertEquals(1, ((ViewPager) walkthrough.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(AppDriver.texts(walkthrough).contains("Find people going your way"));

        assertEquals(LoginActivity.class, AppDriver.finishWalkthrough(walkthrough).getClass());
        // The second launch goes straight to login, so finishing the walkthrough is remembered
        // across launches.
        assertEquals(LoginActivity.class, AppDriver.launch().getClass());
    }
}
