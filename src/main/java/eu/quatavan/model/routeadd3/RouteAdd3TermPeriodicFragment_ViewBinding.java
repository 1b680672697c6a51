/*
 * Connects the periodic term fragment to its layout. The constructor finds the return switch and
 * container, the two time texts, the two error texts and the Next button by id in the source view.
 * Each lookup requires the view to exist with the field's type. unbind nulls those fields and
 * drops the target; the day checkboxes are found by the fragment itself and are not touched here.
 */
package eu.quatavan.model.routeadd3;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;

public class RouteAdd3TermPeriodicFragment_ViewBinding implements Unbinder {
  private RouteAdd3TermPeriodicFragment target;

  public RouteAdd3TermPeriodicFragment_ViewBinding(RouteAdd3TermPeriodicFragment target,
      View source) {
    this.target = target;

    target.mReturnTripSwitch = Utils.findRequiredViewAsType(source, R.id.return_trip_switch, "field 'mReturnTripSwitch'", SwitchCompat.class);
    target.mReturnContainer = Utils.findRequiredViewAsType(source, R.id.return_container, "field 'mReturnContainer'", RelativeLayout.class);
    target.mThereTime = Utils.findRequiredViewAsType(source, R.id.there_time, "field 'mThereTime'", TextView.class);
    target.mReturnTime = Utils.findRequiredViewAsType(source, R.id.return_time, "field 'mReturnTime'", TextView.class);
    target.mThereTermError = Utils.findRequiredViewAsType(source, R.id.there_term_error, "field 'mThereTermError'", TextView.class);
    target.mReturnTermError = Utils.findRequiredViewAsType(source, R.id.return_term_error, "field 'mReturnTermError'", TextView.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", OtoButton.class);
  }

  @Override
  public void unbind() {
    RouteAdd3TermPeriodicFragment target = this.target;
    // Guards against a second unbind after the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the fields bound in the constructor are cleared.
    target.mReturnTripSwitch = null;
    target.mReturnContainer = null;
    target.mThereTime = null;
    target.mReturnTime = null;
    target.mThereTermError = null;
    target.mReturnTermError = null;
    target.mBtnNext = null;
  }
}
