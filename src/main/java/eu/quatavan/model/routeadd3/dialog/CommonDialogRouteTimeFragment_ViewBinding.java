/*
 * Binds the time wheel and the time-base switch into CommonDialogRouteTimeFragment and clears them
 * again. The constructor expects the inflated dialog layout as source, and unbind may be called
 * only once.
 */
package eu.quatavan.model.routeadd3.dialog;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.wheel.widget.WheelTimeView;

public class CommonDialogRouteTimeFragment_ViewBinding implements Unbinder {
  private CommonDialogRouteTimeFragment target;

  public CommonDialogRouteTimeFragment_ViewBinding(CommonDialogRouteTimeFragment target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing or the view has a different class.
    target.mTimeView = Utils.findRequiredViewAsType(source, R.id.time_picker_wheel, "field 'mTimeView'", WheelTimeView.class);
    target.mTimeBaseView = Utils.findRequiredViewAsType(source, R.id.time_base, "field 'mTimeBaseView'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    CommonDialogRouteTimeFragment target = this.target;
    // A repeated unbind fails here rather than nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling both fields releases the dialog's views while the fragment remains.
    target.mTimeView = null;
    target.mTimeBaseView = null;
  }
}
