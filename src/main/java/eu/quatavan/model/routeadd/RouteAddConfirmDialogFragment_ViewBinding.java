/*
 * Binds the six view fields of RouteAddConfirmDialogFragment to views looked up by id under a root
 * view, and clears them in unbind. Each lookup goes through Utils.findRequiredViewAsType, so a
 * missing id or a wrong view type fails at bind time and the message names the field.
 */
package eu.quatavan.model.routeadd;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;

public class RouteAddConfirmDialogFragment_ViewBinding implements Unbinder {
  /**
   * Cleared on unbind, which is how a repeated unbind is detected.
   */
  private RouteAddConfirmDialogFragment target;

  public RouteAddConfirmDialogFragment_ViewBinding(RouteAddConfirmDialogFragment target,
      View source) {
    this.target = target;

    target.mBroadcastContainer = Utils.findRequiredViewAsType(source, R.id.broadcast_container, "field 'mBroadcastContainer'", RelativeLayout.class);
    target.mBroadcastLb = Utils.findRequiredViewAsType(source, R.id.broadcast_label, "field 'mBroadcastLb'", TextView.class);
    target.mBroadcastChk = Utils.findRequiredViewAsType(source, R.id.broadcast_checkbox, "field 'mBroadcastChk'", CheckBox.class);
    target.mReturnTripContainer = Utils.findRequiredViewAsType(source, R.id.return_trip_container, "field 'mReturnTripContainer'", RelativeLayout.class);
    target.mBtnReturnTrip = Utils.findRequiredViewAsType(source, R.id.btn_add_return_trip, "field 'mBtnReturnTrip'", OtoButton.class);
    target.mBtnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'mBtnClose'", OtoButton.class);
  }

  @Override
  public void unbind() {
    RouteAddConfirmDialogFragment target = this.target;
    // A second unbind on the same binding throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Releasing the view references lets the dialog fragment outlive its view hierarchy without
    // holding on to it.
    target.mBroadcastContainer = null;
    target.mBroadcastLb = null;
    target.mBroadcastChk = null;
    target.mReturnTripContainer = null;
    target.mBtnReturnTrip = null;
    target.mBtnClose = null;
  }
}
