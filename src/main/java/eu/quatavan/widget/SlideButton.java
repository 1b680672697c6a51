/*
 * A SeekBar used as a slide-to-confirm control. Dragging the thumb past 70 of 100 and releasing
 * calls onSlide, and the bar springs back to 0 on every release.
 */
package eu.quatavan.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class SlideButton extends SeekBar {
  public interface OnSlideButtonListener {
    void onSlide(SlideButton slideButton);
  }

  private Drawable mThumb;
  private OnSlideButtonListener mListener;

  public SlideButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setMax(100);
    setClickable(false);
  }

  @Override
  public void setThumb(Drawable thumb) {
    super.setThumb(thumb);
    // Kept so that onTouchEvent can test whether a press lands on the thumb.
    mThumb = thumb;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A press outside the thumb's bounds returns false, so the view does not take the gesture and
    // tapping the track cannot jump the progress.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      if (!mThumb.getBounds().contains((int) event.getX(), (int) event.getY())) {
        return false;
      }
      super.onTouchEvent(event);
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      if (getProgress() > 70) {
        handleSlide();
      }
      setProgress(0);
    } else {
      super.onTouchEvent(event);
    }
    return true;
  }

  private void handleSlide() {
    if (mListener != null) {
      mListener.onSlide(this);
    }
  }

  public void setSlideButtonListener(OnSlideButtonListener listener) {
    mListener = listener;
  }
}
