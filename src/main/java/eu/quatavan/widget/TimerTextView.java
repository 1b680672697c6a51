/*
 * Counts down inside a TextView. A CountDownTimer ticks once a second and rewrites the text from a
 * template, replacing [timer] with the remaining time, which turns red under three minutes. The
 * template is the last text set from outside the timer. The countdown starts on attach when time
 * is left and stops on detach, and at the end the OnTimeExceedsListener is called.
 */
package eu.quatavan.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import eu.quatavan.R;
import eu.quatavan.util.SpannableStringBuilder;

import java.util.Date;
import java.util.Locale;

public class TimerTextView extends TextView {
  public enum Format {
    LONG, SHORT,
  }

  private Timer mTimer;
  /**
   * Updated on every tick, so a view that is detached and attached again resumes from the last
   * tick's value.
   */
  private long mMillsUntilFinished = 0L;
  private OnTimeExceedsListener mListener; // Called on 00:00 time
  /**
   * True only while a tick or the finish listener sets text, so setText then leaves the template
   * in mText unchanged.
   */
  private boolean mIntervalSetText;
  private CharSequence mText;
  private Format mFormat = Format.LONG;

  public interface OnTimeExceedsListener {
    void onTimeExceeds(TimerTextView view);
  }

  public final static String TIME_PLACEHOLDER = "[timer]";

  public TimerTextView(Context context) {
    super(context);
    init();
  }

  public TimerTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public TimerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  @Override
  public void setText(CharSequence text, BufferType type) {
    super.setText(text, type);
    if (!mIntervalSetText) {
      mText = text;
    }
  }

  public void setTimeLeftMills(long milsUntilFinished) {
    mMillsUntilFinished = milsUntilFinished;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (mMillsUntilFinished > 0) {
      start();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    stop();
  }

  public void start() {
    // The text last set from outside the timer is the template for every tick.
    if (mText == null) {
      mText = getText();
    }
    // Cancels any running timer so that only one ticks at a time.
    if (mTimer != null) {
      mTimer.cancel();
    }
    mTimer = new Timer(mMillsUntilFinished, 1000);
    mTimer.start();
  }

  public void stop() {
    if (mTimer != null) {
      mTimer.cancel();
    }
  }

  /**
   * A date already in the past leaves the previous remaining time unchanged.
   */
  public void setExpirationDate(Date expires) {
    long diffInMills = expires.getTime() - new Date().getTime();
    if (diffInMills > 0) {
      setTimeLeftMills(diffInMills);
    }
  }

  public void setOnTimeExceedsListener(OnTimeExceedsListener listener) {
    mListener = listener;
  }

  public void setFormat(Format format) {
    mFormat = format;
  }

  // Internal
  private void init() {
  }

  private final class Timer extends CountDownTimer {
    public Timer(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {
      mMillsUntilFinished = millisUntilFinished;
      // Splits into hours, minutes and seconds: 3725000 ms gives 3725 s, "01h 02m 05s" in LONG,
      // and "01h 02m " in SHORT, which drops seconds while hours exist. Zero hours or minutes are
      // left out, so 45 s gives "45s".
      int totalSeconds = (int)(millisUntilFinished / 1000);
      int time = totalSeconds;
      int h = time / 3600;
      time -= h * 3600;
      int m = time / 60;
      time -= m * 60;
      int s = time;
      String timeStr = (h > 0 ? String.format(Locale.getDefault(), "%02d", h) + "h " : "")
          + (m > 0 ? String.format(Locale.getDefault(), "%02d", m) + "m " : "")
          + ((mFormat == Format.LONG || h == 0) ? String.format(Locale.getDefault(), "%02d", s) + "s" : "");
      int colorRegular = getContext().getResources().getColor(R.color.text_regular);
      int colorRed = getContext().getResources().getColor(R.color.text_red);
      // Under 180 seconds the time is drawn red.
      ForegroundColorSpan span = new ForegroundColorSpan((totalSeconds)
          < (60 * 3) ? colorRed : colorRegular);
      SpannableStringBuilder sb = new SpannableStringBuilder(mText);
      // A non-empty template must contain the placeholder or the tick throws; an empty template
      // shows the time alone.
      if (sb.length() > 0) {
        if (sb.toString().indexOf(TIME_PLACEHOLDER) == -1) {
          throw new IllegalArgumentException("Placeholder " + TIME_PLACEHOLDER + " not found in " + mText);
        }
        sb.setSpan(TIME_PLACEHOLDER, span);
        sb.replace(TIME_PLACEHOLDER, timeStr);
      } else {
        sb.append(timeStr, span);
      }
      // Update only when the text has changed
      if (!getText().toString().equals(sb.toString())) {
        mIntervalSetText = true;
        setText(sb);
        mIntervalSetText = false;
      }
    }

    @Override
    public void onFinish() {
      // Reset so that attaching again does not restart the timer; the flag is raised so that text
      // the listener sets does not replace the template.
      mMillsUntilFinished = 0L;
      if (mListener != null) {
        mIntervalSetText = true;
        mListener.onTimeExceeds(TimerTextView.this);
        mIntervalSetText = false;
      }
    }
  }

}
