/*
 * Wires WalkthroughActivity's four view fields to views found in its layout, and nulls them again
 * on unbind.
 */
package eu.quatavan;

import android.view.View;
import android.widget.LinkedViewPager;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.viewpagerindicator.PageIndicator;

public class WalkthroughActivity_ViewBinding implements Unbinder {
  private WalkthroughActivity target;

  public WalkthroughActivity_ViewBinding(WalkthroughActivity target) {
    // Uses the window's decor view as the root, so the search covers the activity's whole view
    // tree.
    this(target, target.getWindow().getDecorView());
  }

  public WalkthroughActivity_ViewBinding(WalkthroughActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has a different type, and
    // names the quoted field in the error message.
    target.mPhoneFrame = Utils.findRequiredViewAsType(source, R.id.phone_frame, "field 'mPhoneFrame'", RelativeLayout.class);
    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", LinkedViewPager.class);
    target.mFramePager = Utils.findRequiredViewAsType(source, R.id.inner_pager, "field 'mFramePager'", LinkedViewPager.class);
    target.mIndicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'mIndicator'", PageIndicator.class);
  }

  @Override
  public void unbind() {
    WalkthroughActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhoneFrame = null;
    target.mPager = null;
    target.mFramePager = null;
    target.mIndicator = null;
  }
}
