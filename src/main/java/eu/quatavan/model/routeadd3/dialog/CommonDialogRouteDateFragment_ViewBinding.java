/*
 * Binds the date picker wheel view into CommonDialogRouteDateFragment and clears it again. The
 * constructor must run after the dialog layout is inflated, and unbind may run only once.
 */
package eu.quatavan.model.routeadd3.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.wheel.widget.WheelCalendarDaysView;

public class CommonDialogRouteDateFragment_ViewBinding implements Unbinder {
  private CommonDialogRouteDateFragment target;

  public CommonDialogRouteDateFragment_ViewBinding(CommonDialogRouteDateFragment target, View source) {
    this.target = target;

    // Throws if date_picker_wheel is absent or is not a WheelCalendarDaysView.
    target.mDateView = Utils.findRequiredViewAsType(source, R.id.date_picker_wheel, "field 'mDateView'", WheelCalendarDaysView.class);
  }

  @Override
  public void unbind() {
    CommonDialogRouteDateFragment target = this.target;
    // A repeated unbind fails here instead of clearing the field twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDateView = null;
  }
}
