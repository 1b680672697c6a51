/*
 * Shows a short text bubble in a PopupWindow next to an anchor view, with an arrow pointing at the
 * anchor's horizontal centre. Callers set the text colour, background colour or a Style and the
 * display time through chained setters, then call show(). show() builds a PopupContentView,
 * measures it against part of the window width and opens the popup. While the popup is shown, a
 * scroll listener on the anchor and a sliding-menu open callback are registered. dismiss() removes
 * both and closes the popup; it runs on tap, on timeout or when the menu opens.
 */
package eu.quatavan.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.slidingmenu.lib.SlidingMenu;

import eu.quatavan.R;
import eu.quatavan.base.IocApplication;
import eu.quatavan.model.SlidingMenuManager;

import java.lang.ref.WeakReference;

public class OtoTooltip {
  /**
   * Preset colour pairs. Each constant resolves its colour resources once, through the application
   * context, when the enum is first used, and keeps the resulting ints.
   */
  public enum Style {
    BLUE(R.color.text_blue, R.color.white),
    DARK(R.color.text_regular, R.color.white),
    ;

    private int mBackgndColor;
    private int mTextColor;

    Style(final int backgndColor, final int textColor) {
      Resources res = IocApplication.getAppContext().getResources();
      mBackgndColor = res.getColor(backgndColor);
      mTextColor = res.getColor(textColor);
    }

    /**
     * Copies this preset's background and text colour into the tooltip; they take effect at the
     * next show().
     */
    private void setStyle(final OtoTooltip nux) {
      nux.setColor(mBackgndColor);
      nux.setTextColor(mTextColor);
    }
  }

  private final String mText;
  /**
   * Held weakly so the tooltip does not keep the anchor alive; show() and the scroll listener do
   * nothing once the reference is cleared.
   */
  private final WeakReference<View> mAnchorViewRef;
  private final Context mContext;
  private int mBackgndColor;
  private int mTextColor;
  /**
   * Replaced on every show(), together with mPopupWindow.
   */
  private PopupContentView mPopupContent;
  private PopupWindow mPopupWindow;
  /**
   * A value of zero or below disables the timed dismiss, so the bubble stays until tapped or until
   * the menu opens.
   */
  private long mNuxDisplayTime = DEFAULT_POPUP_DISPLAY_TIME;
  /**
   * Set by the first pre-draw pass; from then on, updateArrows places the arrow at once instead of
   * waiting for a draw.
   */
  private boolean mDimensionsKnown;
  private SlidingMenuManager mMenuMgr;
  public static final long DEFAULT_POPUP_DISPLAY_TIME = 6000L;

  /**
   * The anchor's context is cast to Activity here and in show(), so the anchor must belong to an
   * Activity.
   */
  public OtoTooltip(String text, View anchorView) {
    mText = text;
    mAnchorViewRef = new WeakReference<>(anchorView);
    mContext = anchorView.getContext();
    mMenuMgr = SlidingMenuManager.getManager((Activity)mContext);
  }

  public OtoTooltip setNuxDisplayTime(long nuxDisplayTime) {
    this.mNuxDisplayTime = nuxDisplayTime;
    return this;
  }

  public OtoTooltip setColor(int backgndColor) {
    this.mBackgndColor = backgndColor;
    return this;
  }

  public OtoTooltip setTextColor(int txtColor) {
    this.mTextColor = txtColor;
    return this;
  }

  public OtoTooltip setStyle(Style style) {
    style.setStyle(this);
    return this;
  }

  public PopupContentView getView() {
    return mPopupContent;
  }

  /**
   * Builds a fresh content view on each call, and any earlier popup is dismissed before the new
   * one opens.
   */
  public void show() {
    if (mAnchorViewRef.get() == null) {
      return;
    }
    mPopupContent = new PopupContentView(mContext);
    mPopupContent.setText(mText);
    mPopupContent.setColor(mBackgndColor);
    mPopupContent.setTextColor(mTextColor);
    // Width limit is half the decor width, except on large screens in landscape, which use a
    // third; e.g. a 1200px decor in large landscape gives 400px.
    View parent = ((Activity)mContext).getWindow().getDecorView();
    int parentW = parent.getWidth();
    int parentH = parent.getHeight();
    Configuration config = mContext.getResources().getConfiguration();
    if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
        == Configuration.SCREENLAYOUT_SIZE_LARGE) {
      if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
        parentW /= 2;
      } else {
        parentW /= 3;
      }
    } else {
      if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
        parentW /= 2;
      } else {
        parentW /= 2;
      }
    }
    registerObserver();
    // Measured before any PopupWindow exists. AT_MOST lets short text give a narrower bubble, and
    // the measured size becomes the popup's size.
    mPopupContent.onMeasure(View.MeasureSpec.makeMeasureSpec(parentW, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(parentH, View.MeasureSpec.AT_MOST));
    if (mPopupWindow != null) {
      mPopupWindow.dismiss();
    }
    mPopupWindow = new PopupWindow(
            mPopupContent, mPopupContent.getMeasuredWidth(), mPopupContent.getMeasuredHeight());
    // Drops below the anchor, or above it when PopupWindow finds no room; updateArrows reads which
    // one happened.
    mPopupWindow.showAsDropDown(mAnchorViewRef.get());
    updateArrows();
    // Posted on the content view, so the dismiss runs on the UI thread after the delay.
    if (mNuxDisplayTime > 0) {
      mPopupContent.postDelayed(new Runnable() {
        @Override
        public void run() {
          dismiss();
        }
      }, mNuxDisplayTime);
    }
    // Tapping the bubble closes it.
    mPopupWindow.setTouchable(true);
    mPopupContent.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
  }

  // Internal
  private final ViewTreeObserver.OnScrollChangedListener mScrollListener =
          new ViewTreeObserver.OnScrollChangedListener() {
            // A scroll can make the popup flip to the other side of the anchor, so the visible
            // arrow is chosen again; the arrow's horizontal position is not recomputed here.
            @Override
            public void onScrollChanged() {
              if (mAnchorViewRef.get() == null || mPopupWindow == null || !mPopupWindow.isShowing()) {
                return;
              }
              if (mPopupWindow.isAboveAnchor()) {
                mPopupContent.showBottomArrow();
              } else {
                mPopupContent.showTopArrow();
              }
            }
          };
  private final ViewTreeObserver.OnPreDrawListener mOnPreDrawListener =
          new ViewTreeObserver.OnPreDrawListener() {
            // One-shot: it removes itself, marks the dimensions known and then places the arrow
            // now that the content has a screen position. Returning true lets the draw go ahead.
            @Override
            public boolean onPreDraw() {
              mPopupContent.getViewTreeObserver().removeOnPreDrawListener(this);
              mDimensionsKnown = true;
              if (mPopupContent != null) {
                mPopupContent.applyArrowPosition();
              }
              return true;
            }
          };

  /**
   * Shows the arrow on the side facing the anchor: the bottom arrow when the popup sits above it.
   * Horizontal placement waits for the first pre-draw unless dimensions are already known.
   */
  private void updateArrows() {
    if (mPopupWindow == null || !mPopupWindow.isShowing()) {
      return;
    }
    if (mPopupWindow.isAboveAnchor()) {
      mPopupContent.showBottomArrow();
    } else {
      mPopupContent.showTopArrow();
    }
    if (mDimensionsKnown) {
      mPopupContent.applyArrowPosition();
    } else {
      mPopupContent.getViewTreeObserver().addOnPreDrawListener(mOnPreDrawListener);
    }
  }

  /**
   * Dismiss the tooltip
   */
  public void dismiss() {
    // Also works when no popup is shown; then it only removes the listeners.
    unregisterObserver();
    if (mPopupWindow != null) {
      mPopupWindow.dismiss();
    }
  }

  /**
   * Unregistering first keeps repeated show() calls from adding the same listeners twice.
   */
  private void registerObserver() {
    unregisterObserver();
    mMenuMgr.addCallback(mOnMenuOpenListener);
    if (mAnchorViewRef.get() != null) {
      mAnchorViewRef.get().getViewTreeObserver().addOnScrollChangedListener(mScrollListener);
    }
  }

  private void unregisterObserver() {
    mMenuMgr.removeCallback(mOnMenuOpenListener);
    if (mAnchorViewRef.get() != null) {
      mAnchorViewRef.get().getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
    }
  }

  /**
   * Opening the sliding menu closes the tooltip.
   */
  private final SlidingMenu.OnOpenListener mOnMenuOpenListener = new SlidingMenu.OnOpenListener() {
    @Override
    public void onOpen() {
      dismiss();
    }
  };

  /**
   * The inflated bubble: a body frame holding the text, plus top and bottom arrow images, of which
   * show*Arrow keeps one visible.
   */
  private class PopupContentView extends FrameLayout {
    private ImageView topArrow;
    private ImageView bottomArrow;
    private ViewGroup bodyFrame;
    private TextView text;

    public PopupContentView(Context context) {
      super(context);
      init();
    }

    private void init() {
      LayoutInflater.from(getContext()).inflate(R.layout.common__tooltip_bubble, this);
      topArrow = (ImageView) findViewById(R.id.tooltip_bubble_view_top_pointer);
      bottomArrow = (ImageView) findViewById(R.id.tooltip_bubble_view_bottom_pointer);
      bodyFrame = (ViewGroup) findViewById(R.id.tooltip_body_frame);
      text = (TextView) findViewById(R.id.tooltip_bubble_view_text_body);
    }

    /**
     * Converts the anchor's horizontal centre into this view's coordinates: anchor at x 300 with
     * width 100 and content at x 200 gives 300 - 200 + 50 = 150.
     */
    private void applyArrowPosition() {
      View anchorView = mAnchorViewRef.get();
      int[] anchorXY = {0, 0};
      anchorView.getLocationOnScreen(anchorXY);
      int contentViewXY[] = {0, 0};
      getLocationOnScreen(contentViewXY);
      int anchorCenterX = anchorXY[0] - contentViewXY[0] + anchorView.getWidth() / 2;
      setPointerCenterX(anchorCenterX);
    }

    public void showTopArrow() {
      topArrow.setVisibility(View.VISIBLE);
      // INVISIBLE rather than GONE keeps the hidden arrow's space, so the bubble size does not
      // change when it flips.
      bottomArrow.setVisibility(View.INVISIBLE);
    }

    public void showBottomArrow() {
      topArrow.setVisibility(View.INVISIBLE);
      bottomArrow.setVisibility(View.VISIBLE);
    }

    /**
     * MULTIPLY tints both arrows and the body background by the given colour.
     */
    public void setColor(int color) {
      topArrow.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
      bodyFrame.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
      bottomArrow.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * The null checks here and in setText matter after setContentView, which clears text.
     */
    public void setTextColor(int txtColor) {
      if (text != null) {
        text.setTextColor(txtColor);
      }
    }

    private void setText(CharSequence text) {
      if (this.text != null) {
        this.text.setText(text);
      }
    }

    /**
     * Centres both arrows on x by subtracting half the wider arrow and this view's own x; x 150
     * with a 20px arrow and getX 0 puts them at 140.
     */
    public void setPointerCenterX(int x) {
      int arrowWidth = Math.max(topArrow.getMeasuredWidth(), bottomArrow.getMeasuredWidth());
      ViewHelper.setX(topArrow, x - (arrowWidth / 2 + (int)getX()));
      ViewHelper.setX(bottomArrow, x - (arrowWidth / 2 + (int)getX()));
    }

    /**
     * Swaps the body for a custom view and drops the text reference, so later setText and
     * setTextColor calls do nothing.
     */
    public void setContentView(View contentView) {
      bodyFrame.removeAllViews();
      bodyFrame.addView(contentView);
      text = null;
    }

    /**
     * Made public, and only calls super, so that show() can measure the view directly.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
