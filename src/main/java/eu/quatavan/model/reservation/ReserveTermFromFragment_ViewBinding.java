/*
 * Assigns the wheel and the next button from the inflated layout and clears both on unbind. A
 * missing or wrongly typed view makes the constructor throw, and a second unbind throws too.
 */
package eu.quatavan.model.reservation;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.wheel.widget.WheelCalendarDaysView;

public class ReserveTermFromFragment_ViewBinding implements Unbinder {
  private ReserveTermFromFragment target;

  public ReserveTermFromFragment_ViewBinding(ReserveTermFromFragment target, View source) {
    this.target = target;

    target.mFromDayWheel = Utils.findRequiredViewAsType(source, R.id.from_day_picker, "field 'mFromDayWheel'", WheelCalendarDaysView.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", OtoButton.class);
  }

  @Override
  public void unbind() {
    ReserveTermFromFragment target = this.target;
    // Once target is null, any further unbind call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFromDayWheel = null;
    target.mBtnNext = null;
  }
}
