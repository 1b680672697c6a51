/*
 * Binds RouteAddFragment's pager and loader fields to views found by id under a root view, failing
 * at bind time if either is missing or of another type, and clears both in unbind.
 */
package eu.quatavan.model.routeadd;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.UnswipeableViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class RouteAddFragment_ViewBinding implements Unbinder {
  private RouteAddFragment target;

  public RouteAddFragment_ViewBinding(RouteAddFragment target, View source) {
    this.target = target;

    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", UnswipeableViewPager.class);
    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    RouteAddFragment target = this.target;
    // Clearing the target first makes a second unbind throw instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
    target.mLoader = null;
  }
}
