/*
 * Binds the pager and tab layout of the rating screen onto the activity's fields, and clears them
 * on unbind. A required view that is missing, or of another type, fails at bind time.
 */
package eu.quatavan;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

public class RatingListActivity_ViewBinding implements Unbinder {
  private RatingListActivity target;

  public RatingListActivity_ViewBinding(RatingListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public RatingListActivity_ViewBinding(RatingListActivity target, View source) {
    this.target = target;

    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
    target.mTabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabs'", TabLayout.class);
  }

  @Override
  public void unbind() {
    RatingListActivity target = this.target;
    // Unbinding twice throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
    target.mTabs = null;
  }
}
