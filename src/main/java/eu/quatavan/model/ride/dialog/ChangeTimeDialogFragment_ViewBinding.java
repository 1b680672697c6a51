/*
 * Assigns the dialog fragment's six bound view fields from views found by id in the inflated
 * content, and clears them again. The constructor looks up each id in source and casts it to the
 * field's type. The field name passed with each lookup is the label the library uses if a view is
 * missing. unbind may run only once: it drops its reference to target first, so a second call
 * throws IllegalStateException.
 */
package eu.quatavan.model.ride.dialog;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.wheel.widget.WheelTimeView;

public class ChangeTimeDialogFragment_ViewBinding implements Unbinder {
  private ChangeTimeDialogFragment target;

  public ChangeTimeDialogFragment_ViewBinding(ChangeTimeDialogFragment target, View source) {
    this.target = target;

    // Each lookup is required, so the layout must contain all six ids with matching view types.
    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
    target.mTimeView = Utils.findRequiredViewAsType(source, R.id.time_picker_wheel, "field 'mTimeView'", WheelTimeView.class);
    target.mTimeBaseView = Utils.findRequiredViewAsType(source, R.id.time_base, "field 'mTimeBaseView'", SwitchCompat.class);
    target.mWarningIsPassenger = Utils.findRequiredViewAsType(source, R.id.warning_message_is_passenger, "field 'mWarningIsPassenger'", IconTextView.class);
    target.mWarningIsDriver = Utils.findRequiredViewAsType(source, R.id.warning_message_is_driver, "field 'mWarningIsDriver'", IconTextView.class);
    target.mDaysList = Utils.findRequiredViewAsType(source, R.id.days_list, "field 'mDaysList'", ListView.class);
  }

  @Override
  public void unbind() {
    ChangeTimeDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoader = null;
    target.mTimeView = null;
    target.mTimeBaseView = null;
    target.mWarningIsPassenger = null;
    target.mWarningIsDriver = null;
    target.mDaysList = null;
  }
}
