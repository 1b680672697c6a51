/*
 * Tests the scroll wheels of the pickers under Robolectric: the route time dialog's result,
 * setCurrentItem on cyclic and bounded wheels, and drag and fling gestures. settle runs the paused
 * main looper ahead in fake time so layout, animations and posted scroll steps finish. touch and
 * drag feed synthetic MotionEvents. shownWheel lays a 300-pixel-wide wheel out in an activity.
 * shown draws the wheel and reads the texts next to the current item from mItems.
 */
package eu.quatavan.widget.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import eu.quatavan.R;
import eu.quatavan.model.routeadd3.dialog.CommonDialogRouteTimeFragment;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.widget.wheel.adapters.ArrayWheelAdapter;
import eu.quatavan.widget.wheel.adapters.NumericWheelAdapter;
import eu.quatavan.widget.wheel.adapters.WheelViewAdapter;
import eu.quatavan.widget.wheel.widget.WheelTimeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Function;

/** The wheels of the time, date and price pickers: selection, drag and fling. */
@RunWith(RobolectricTestRunner.class)
public class AbstractWheelTest {

    /**
     * Stands in as the dialog's target fragment and keeps the result code and Intent the dialog
     * sends through onActivityResult.
     */
    public static class ResultFragment extends Fragment {
        Intent data;
        int resultCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    private static void settle() {
        // Idling for ten seconds of looper time runs the delayed callbacks of scrolling and
        // settling animations before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private static void touch(View view, long down, long at, int action, float y) {
        // The x position is the view's horizontal centre; metaState is 0.
        MotionEvent event = MotionEvent.obtain(down, at, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Moves the finger by dy in ten steps; a fling lets go at speed, a drag stops first. */
    private static void drag(View view, float dy, boolean fling) {
        // Ten moves ten milliseconds apart cover dy in 100 ms; for dy = -2.4 items each move adds
        // -0.24 items.
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        touch(view, down, down, MotionEvent.ACTION_DOWN, y);
        for (int i = 1; i <= 10; i++) {
            touch(view, down, down + i * 10, MotionEvent.ACTION_MOVE, y + dy * i / 10);
        }
        // A fling lifts at 110 ms, right after the last move, so the gesture still has its speed
        // when the finger leaves.
        long up = down + 110;
        if (!fling) {
            // the finger rests before it lifts
            for (up = down + 400; up < down + 1000; up += 100) {
                touch(view, down, up, MotionEvent.ACTION_MOVE, y + dy);
            }
        }
        touch(view, down, up, MotionEvent.ACTION_UP, y + dy);
        settle();
    }

    private static WheelVerticalView shownWheel(boolean cyclic, Function<Activity, WheelViewAdapter> adapter) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WheelVerticalView wheel = new WheelVerticalView(activity);
        wheel.setCyclic(cyclic);
        wheel.setViewAdapter(adapter.apply(activity));
        FrameLayout root = new FrameLayout(activity);
        // WRAP_CONTENT lets the wheel choose its own height; settle below runs layout so width and
        // height are non-zero for touches and drawing.
        root.addView(wheel, new FrameLayout.LayoutParams(300, FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        settle();
        return wheel;
    }

    /** Texts of the places from one above the middle to one below, null for an empty place. */
    private static List<String> shown(WheelVerticalView wheel) {
        // Drawing fills mItems with item views; the bitmap needs the wheel to be laid out at a
        // non-zero size.
        wheel.draw(new Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888)));
        List<String> texts = new ArrayList<>();
        for (int place = -1; place <= 1; place++) {
            // mItems is indexed from mFirstItem, so current minus mFirstItem plus -1, 0 or 1 picks
            // the views above, at and below the middle.
            View view = wheel.mItems.get(wheel.getCurrentItem() - wheel.mFirstItem + place);
            texts.add(view == null ? null : ((TextView) view).getText().toString());
        }
        return texts;
    }

    @Test
    public void routeTimeDialogReturnsTheTimeTheMinuteWheelWasTurnedTo() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ResultFragment target = new ResultFragment();
        // commitNow attaches the target at once, so it exists before the dialog is pointed at it
        // with request code 7.
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
        Calendar time = GregorianCalendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 7);
        time.set(Calendar.MINUTE, 32);
        CommonDialogRouteTimeFragment dialog = CommonDialogRouteTimeFragment.newInstance(time.getTime(), Route.TimeBase.TIME_START);
        dialog.setTargetFragment(target, 7);
        dialog.show(activity.getSupportFragmentManager(), "time");
        settle();

        WheelTimeView timeView = dialog.getDialog().findViewById(R.id.time_picker_wheel);
        // five-minute steps: 7:32 shows as 07:35
        assertEquals("07:35", timeView.getTimeString());
        // the finger moves up one item: the next minute comes to the middle
        WheelVerticalView minutes = (WheelVerticalView) timeView.getChildAt(1);
        // A finger moving up by one item dimension brings the next five-minute step into the
        // middle: 07:35 becomes 07:40.
        drag(minutes, -minutes.getItemDimension(), false);
        assertEquals("07:40", timeView.getTimeString());

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the click's dismissal and result delivery run before the target is read.
        settle();
        assertEquals(Activity.RESULT_OK, target.resultCode);
        Calendar result = GregorianCalendar.getInstance();
        // KEY_TIME holds a Date; hour and minute are read through a Calendar in the default time
        // zone.
        result.setTime((Date) target.data.getSerializableExtra(CommonDialogRouteTimeFragment.KEY_TIME));
        assertEquals(7, result.get(Calendar.HOUR_OF_DAY));
        assertEquals(40, result.get(Calendar.MINUTE));
        assertEquals(Route.TimeBase.TIME_START, target.data.getSerializableExtra(CommonDialogRouteTimeFragment.KEY_TIMEBASE));
    }

    @Test
    public void routeTimeDialogRoundsAMinuteAfterTheLastStepUpToTheNextHour() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Calendar time = GregorianCalendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 7);
        time.set(Calendar.MINUTE, 58);
        CommonDialogRouteTimeFragment dialog = CommonDialogRouteTimeFragment.newInstance(time.getTime(), Route.TimeBase.TIME_START);
        dialog.show(activity.getSupportFragmentManager(), "time");
        settle();
        // five-minute steps: 7:58 shows as 08:00
        assertEquals("08:00", ((WheelTimeView) dialog.getDialog().findViewById(R.id.time_picker_wheel)).getTimeString());
    }

    @Test
    public void setCurrentItemWrapsOnACyclicWheelAndIgnoresOtherIndexesOutsideTheItems() {
        // Four labels give indexes 0 to 3.
        String[] minuteLabels = {"00", "15", "30", "45"};
        WheelVerticalView cyclic = shownWheel(true, activity -> new ArrayWheelAdapter<>(activity, minuteLabels));
        List<String> changes = new ArrayList<>();
        cyclic.addChangingListener((wheel, oldValue, newValue) -> changes.add(oldValue + ">" + newValue));
        // On a cyclic wheel -1 wraps to 3 and 4 wraps to 0; setting 0 again while at 0 fires
        // nothing, so only two changes are recorded.
        cyclic.setCurrentItem(-1);
        assertEquals(3, cyclic.getCurrentItem());
        cyclic.setCurrentItem(4);
        assertEquals(0, cyclic.getCurrentItem());
        cyclic.setCurrentItem(0);
        assertEquals("[0>3, 3>0]", changes.toString());
        // The place above 00 shows 45, the last label, because the cyclic wheel wraps.
        assertEquals(Arrays.asList("45", "00", "15"), shown(cyclic));

        WheelVerticalView price = shownWheel(false, activity -> new NumericWheelAdapter(activity, 10, 20));
        price.addChangingListener((wheel, oldValue, newValue) -> changes.add(oldValue + ">" + newValue));
        // The 10 to 20 adapter has indexes 0 to 10, so 11 and -1 are both ignored: the item stays
        // at 0 and no change is recorded.
        price.setCurrentItem(11);
        price.setCurrentItem(-1);
        assertEquals(0, price.getCurrentItem());
        // The bounded wheel has nothing above its first item, so that place is null.
        assertEquals(Arrays.asList(null, "10", "11"), shown(price));
        // animated, as the date wheel moves its day: the item changes at once, the wheel then comes to rest on it
        price.setCurrentItem(10, true);
        assertEquals(10, price.getCurrentItem());
        settle();
        assertEquals(0, price.mScrollingOffset);
        // At the last index there is no item below, so that place is null.
        assertEquals(Arrays.asList("19", "20", null), shown(price));
        assertEquals("[0>3, 3>0, 0>10]", changes.toString());
    }

    @Test
    public void dragAndFlingComeToRestOnAnItem() {
        WheelVerticalView wheel = shownWheel(false, activity -> new NumericWheelAdapter(activity, 0, 59));
        wheel.setCurrentItem(5);
        List<String> changes = new ArrayList<>();
        List<String> scrolling = new ArrayList<>();
        wheel.addChangingListener((w, oldValue, newValue) -> changes.add(oldValue + ">" + newValue));
        wheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel w) {
                scrolling.add("started");
            }

            @Override
            public void onScrollingFinished(AbstractWheel w) {
                scrolling.add("finished at " + w.getCurrentItem() + ", offset " + w.mScrollingOffset);
            }
        });
        // A non-zero item dimension is needed, or every drag here would move by nothing.
        int item = wheel.getItemDimension();
        assertTrue(item > 0);

        // 2.4 items up: two items on, then back to rest
        drag(wheel, -2.4f * item, false);
        // Each whole item passed fires one change; the remaining 0.4 of an item is scrolled back,
        // so the wheel rests at 7 with offset 0.
        assertEquals("[5>6, 6>7]", changes.toString());
        assertEquals("[started, finished at 7, offset 0]", scrolling.toString());

        // past the first item the wheel stops on it
        scrolling.clear();
        // Twenty items down from 7 would pass index 0, and the bounded wheel stops on its first
        // item instead.
        drag(wheel, 20f * item, false);
        assertEquals("[started, finished at 0, offset 0]", scrolling.toString());

        // a fling upwards runs on after the finger lifts and rests on an item further on
        scrolling.clear();
        drag(wheel, -3f * item, true);
        // A drag of three items from 0 would end at 3, so a larger index shows the fling carried
        // on after the finger lifted.
        assertTrue(wheel.getCurrentItem() > 3);
        assertEquals("[started, finished at " + wheel.getCurrentItem() + ", offset 0]", scrolling.toString());
    }
}
