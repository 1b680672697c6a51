package eu.quatavan.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.IconTextView;
import android.widget.TextView;

/**
 * A text view that updates its text in customizable intervals.
 * You can't set text directly at runtime because then
 * {@link IntervalTextView#setText(CharSequence)} will trigger a
 * restart.
 */
public class IntervalTextView extends IconTextView {

    /**
     * The interval is in milliseconds.
     */
    public static final long DEFAULT_INTERVAL = 1000;

    private Timer mTimer;
    private long mMillsUntilFinished;          // time to finish the countdown in
    private boolean mInternalSetText;         // true when setting text from countdown interval
    private boolean mIsAttached;             // true when view is attached
    private boolean mAutostart;             // true when timer should start automatically
    private long mInterval = DEFAULT_INTERVAL;
    private OnTickListener mTickListener;
    private OnFinishListener mFinishListener;

    public IntervalTextView(Context context) {
        super(context);
        init();
    }

    public IntervalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IntervalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mAutostart = true;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);

        // Only text set from outside the tick and finish callbacks reaches here. A running
        // countdown restarts with the time left at its last tick, and a stopped view starts
        // endless if autostart is on.
        if (!mInternalSetText && !isInEditMode()) {
            if (isRunning() && !isFinished()) {
                start(mMillsUntilFinished);
            } else if (!isRunning() && mAutostart) {
                start();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mIsAttached = true;

        // Layout previews never run timers.
        if (isInEditMode()) return;

        if (!isRunning() && mAutostart) {
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping on detach keeps timer callbacks from reaching a detached view. A reattach
        // starts a fresh endless timer only when autostart is on.
        stop();
        mIsAttached = false;
    }

    /**
     * Sets whether the timer should start on attach.
     */
    public IntervalTextView setAutostart(boolean autostart) {
        mAutostart = autostart;
        return this;
    }

    /**
     * Register a callback that is run on every tick
     */
    public IntervalTextView setOnTickListener(OnTickListener onTickListener) {
        mTickListener = onTickListener;
        return this;
    }

    /**
     * Register a listener that is run when the countdown is finished
     */
    public IntervalTextView setOnFinishListener(OnFinishListener onFinishListener) {
        mFinishListener = onFinishListener;
        return this;
    }

    /**
     * The interval between each update
     */
    public IntervalTextView setUpdateInterval(long interval) {
        mInterval = interval;
        return this;
    }

    /**
     * Starts the interval without an end. Does nothing when view is not attached.
     */
    public void start() {
        // -1 means endless and is turned into a Long.MAX_VALUE countdown.
        start(-1);
    }

    /**
     * Starts the interval. Does nothing when view is not attached.
     */
    public void start(long millsUntilFinished) {
        // Any earlier timer is cancelled first, so at most one runs. A detached view or an
        // interval of 0 or less leaves it stopped.
        stop();
        if (mIsAttached && mInterval > 0) {
            // check precondition.
            if (millsUntilFinished != -1 && millsUntilFinished < mInterval) {
                throw new IllegalArgumentException("millsUntilFinished=" + millsUntilFinished);
            }
            // start interval
            mTimer = new Timer(millsUntilFinished == -1 ? Long.MAX_VALUE : millsUntilFinished, mInterval);
            mTimer.start();
        }
    }


    /**
     * Stops the interval
     */
    public void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * @return true when interval is running
     */
    public boolean isRunning() {
        // This stays true after a finite countdown ends, because onFinish does not clear mTimer.
        return mTimer != null;
    }

    /**
     * @return true when the interval is finished
     */
    public boolean isFinished() {
        // This depends only on the remaining time recorded by the last tick.
        return mMillsUntilFinished == 0;
    }


    private final class Timer extends CountDownTimer {

        public Timer(long millsUntilFinished, long interval) {
            super(millsUntilFinished, interval);
        }

        @Override
        public void onTick(long millsUntilFinished) {
            mMillsUntilFinished = millsUntilFinished;
            if (mTickListener != null) {
                // The flag marks setText calls made by the listener as internal, so they don't
                // restart the timer.
                mInternalSetText = true;
                mTickListener.onTick(IntervalTextView.this, millsUntilFinished);
                mInternalSetText = false;
            }
        }

        @Override
        public void onFinish() {
            mMillsUntilFinished = 0;
            if (mFinishListener != null) {
                mInternalSetText = true;
                mFinishListener.onFinish(IntervalTextView.this);
                mInternalSetText = false;
            }
        }
    }


    public interface OnTickListener {
        void onTick(IntervalTextView textView, long millsUntilFinished);
    }

    public interface OnFinishListener {
        void onFinish(IntervalTextView textView);
    }
}
