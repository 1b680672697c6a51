/*
 * Binds the activity's loader FrameLayout by id, searching from the window's decor view by
 * default, and clears the field again on unbind.
 */
package eu.quatavan;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ReservationActivity_ViewBinding implements Unbinder {
  private ReservationActivity target;

  public ReservationActivity_ViewBinding(ReservationActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ReservationActivity_ViewBinding(ReservationActivity target, View source) {
    this.target = target;

    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    ReservationActivity target = this.target;
    // A second unbind throws, because the first one already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoader = null;
  }
}
