/*
 * Assigns the term fragment's four views from the inflated layout and clears them on unbind. Each
 * lookup throws if its id is absent or the view has another type, and a second unbind throws as
 * well.
 */
package eu.quatavan.model.reservation;

import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.wheel.widget.WheelCalendarDaysView;

public class ReserveTermFragment_ViewBinding implements Unbinder {
  private ReserveTermFragment target;

  public ReserveTermFragment_ViewBinding(ReserveTermFragment target, View source) {
    this.target = target;

    target.mContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mContainer'", CoordinatorLayout.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", OtoButton.class);
    target.mSetCalendarWheel = Utils.findRequiredViewAsType(source, R.id.dialog_day_picker_wheel, "field 'mSetCalendarWheel'", WheelCalendarDaysView.class);
  }

  @Override
  public void unbind() {
    ReserveTermFragment target = this.target;
    // A second call finds target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields stops the fragment from holding views after they are gone.
    target.mContainer = null;
    target.mTitle = null;
    target.mBtnNext = null;
    target.mSetCalendarWheel = null;
  }
}
