/*
 * Binds each annotated view field of RouteAdd3TermSingleFragment to the view with the same id in
 * the inflated layout, and clears those fields again on unbind.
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

public class RouteAdd3TermSingleFragment_ViewBinding implements Unbinder {
  private RouteAdd3TermSingleFragment target;

  /**
   * Each lookup is required: a missing id or a view of the wrong class fails during binding rather
   * than later.
   */
  public RouteAdd3TermSingleFragment_ViewBinding(RouteAdd3TermSingleFragment target, View source) {
    this.target = target;

    target.mReturnTripSwitch = Utils.findRequiredViewAsType(source, R.id.return_trip_switch, "field 'mReturnTripSwitch'", SwitchCompat.class);
    target.mThereContainer = Utils.findRequiredViewAsType(source, R.id.there_container, "field 'mThereContainer'", RelativeLayout.class);
    target.mReturnContainer = Utils.findRequiredViewAsType(source, R.id.return_container, "field 'mReturnContainer'", RelativeLayout.class);
    target.mThereDate = Utils.findRequiredViewAsType(source, R.id.there_date, "field 'mThereDate'", TextView.class);
    target.mReturnDate = Utils.findRequiredViewAsType(source, R.id.return_date, "field 'mReturnDate'", TextView.class);
    target.mThereTime = Utils.findRequiredViewAsType(source, R.id.there_time, "field 'mThereTime'", TextView.class);
    target.mReturnTime = Utils.findRequiredViewAsType(source, R.id.return_time, "field 'mReturnTime'", TextView.class);
    target.mThereTermError = Utils.findRequiredViewAsType(source, R.id.there_term_error, "field 'mThereTermError'", TextView.class);
    target.mReturnTermError = Utils.findRequiredViewAsType(source, R.id.return_term_error, "field 'mReturnTermError'", TextView.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", OtoButton.class);
  }

  @Override
  public void unbind() {
    RouteAdd3TermSingleFragment target = this.target;
    // Unbinding works only once. target is nulled first, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // From here on every bound field is null, so code that reads these views after onDestroyView
    // gets null.
    target.mReturnTripSwitch = null;
    target.mThereContainer = null;
    target.mReturnContainer = null;
    target.mThereDate = null;
    target.mReturnDate = null;
    target.mThereTime = null;
    target.mReturnTime = null;
    target.mThereTermError = null;
    target.mReturnTermError = null;
    target.mBtnNext = null;
  }
}
