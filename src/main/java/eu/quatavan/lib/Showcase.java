package eu.quatavan.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import eu.quatavan.R;
import eu.quatavan.util.DisplayHelper;

import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.target.ViewTarget;

/**
 * First-use tutorials. Each one is shown at most once per id: it is marked as shown, in the
 * "showcase" shared preferences, when it appears. A tutorial is a series of steps drawn over the
 * whole window: the window is dimmed except a highlighted rectangle (window coordinates, as
 * ViewTarget gives them) and a text explains it; a tap anywhere goes to the next step and after
 * the last one the overlay goes away. An empty rectangle highlights nothing.
 */
public class Showcase {

    private static final String PREFERENCES_NAME = "showcase";

    private static final String HOME_FIRST_ENTER = "HOME_FIRST_ENTER";
    private static final String RIDE_FIRST_ENTER = "RIDE_FIRST_ENTER";
    private static final String RIDE_FIRST_MAP_ENTER = "RIDE_FIRST_MAP_ENTER";

    private static final int COLOR_DIM = 0xCC000000;

    private Showcase() {
    }

    public static boolean isShown(Context context, String id) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(id, false);
    }

    /**
     * Home with upcoming trips: the trip card, then its matches and its reservations counters.
     */
    public static void homeFirstEnter(Activity activity, Rect card, Rect matches, Rect reservations, int delay) {
        List<Step> steps = new ArrayList<>();
        steps.add(new Step(card, R.string.showcase_home_card));
        steps.add(new Step(matches, R.string.showcase_home_matches));
        steps.add(new Step(reservations, R.string.showcase_home_reservations));
        show(activity, HOME_FIRST_ENTER, steps, delay);
    }

    /**
     * Ride day: the matches (skipped when null), the commuters, the action menu and the handle
     * that drags the panel.
     */
    public static void rideFirstEnter(Activity activity, Rect matches, Rect commuters, View fabMenu, Rect drag, int delay) {
        List<Step> steps = new ArrayList<>();
        if (matches != null) {
            steps.add(new Step(matches, R.string.showcase_ride_matches));
        }
        steps.add(new Step(commuters, R.string.showcase_ride_commuters));
        steps.add(new Step(new ViewTarget(fabMenu).getBounds(), R.string.showcase_ride_menu));
        steps.add(new Step(drag, R.string.showcase_ride_drag));
        show(activity, RIDE_FIRST_ENTER, steps, delay);
    }

    /**
     * Ride day map: explains the driver's position on the map around the given view.
     */
    public static void rideFirstMapEnter(Activity activity, View target) {
        List<Step> steps = new ArrayList<>();
        steps.add(new Step(new ViewTarget(target).getBounds(), R.string.showcase_ride_map));
        show(activity, RIDE_FIRST_MAP_ENTER, steps, 0);
    }

    private static void show(Activity activity, String id, List<Step> steps, int delay) {
        if (activity == null || activity.isFinishing() || isShown(activity, id)) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.postDelayed(() -> {
            if (activity.isFinishing() || isShown(activity, id)) {
                return;
            }
            activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(id, true).apply();
            decor.addView(new ShowcaseView(activity, steps),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }, delay);
    }

    private static class Step {
        final Rect rect;
        final int textRes;

        Step(Rect rect, int textRes) {
            this.rect = rect;
            this.textRes = textRes;
        }
    }

    /**
     * The overlay: dims around the current step's rectangle, outlines it, and puts the text on
     * the roomier side of it.
     */
    private static class ShowcaseView extends FrameLayout {

        private final List<Step> mSteps;
        private final TextView mText;
        private final Paint mDimPaint = new Paint();
        private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int mIndex;

        ShowcaseView(Context context, List<Step> steps) {
            super(context);
            mSteps = steps;
            setWillNotDraw(false);
            setClickable(true);

            mDimPaint.setColor(COLOR_DIM);
            mOutlinePaint.setColor(Color.WHITE);
            mOutlinePaint.setStyle(Paint.Style.STROKE);
            mOutlinePaint.setStrokeWidth(DisplayHelper.dip(2));

            mText = new TextView(context);
            mText.setTextColor(Color.WHITE);
            mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            int padding = DisplayHelper.dip(16);
            mText.setPadding(padding, padding, padding, padding);
            addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            setOnClickListener(v -> {
                mIndex++;
                if (mIndex < mSteps.size()) {
                    bindStep();
                } else {
                    ((ViewGroup) getParent()).removeView(this);
                }
            });
            bindStep();
        }

        private void bindStep() {
            Step step = mSteps.get(mIndex);
            mText.setText(step.textRes);
            requestLayout();
            invalidate();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            Rect rect = mSteps.get(mIndex).rect;
            int height = bottom - top;
            int textHeight = mText.getMeasuredHeight();
            int textTop;
            if (rect.isEmpty()) {
                textTop = (height - textHeight) / 2;
            } else if (height - rect.bottom >= rect.top) {
                textTop = rect.bottom;
            } else {
                textTop = rect.top - textHeight;
            }
            textTop = Math.max(0, Math.min(textTop, height - textHeight));
            mText.layout(0, textTop, mText.getMeasuredWidth(), textTop + textHeight);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Rect rect = mSteps.get(mIndex).rect;
            int width = getWidth();
            int height = getHeight();
            if (rect.isEmpty()) {
                canvas.drawRect(0, 0, width, height, mDimPaint);
                return;
            }
            // Four bands around the rectangle leave it undimmed.
            canvas.drawRect(0, 0, width, rect.top, mDimPaint);
            canvas.drawRect(0, rect.bottom, width, height, mDimPaint);
            canvas.drawRect(0, rect.top, rect.left, rect.bottom, mDimPaint);
            canvas.drawRect(rect.right, rect.top, width, rect.bottom, mDimPaint);
            canvas.drawRect(rect, mOutlinePaint);
        }
    }
}
