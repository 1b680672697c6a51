/*
 * Looks up the eight views the reimbursement screen needs inside its root view and assigns them to
 * the fragment's fields. unbind clears those fields so the fragment stops holding the view tree
 * once its view is gone.
 */
package eu.quatavan.model.payment;

import android.view.View;
import android.widget.IconTextView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.AlertTextView;

public class ReimbursementFragment_ViewBinding implements Unbinder {
  private ReimbursementFragment target;

  /**
   * Each lookup is required: the description string names the field in the error raised when the
   * id is missing or the view has another type.
   */
  public ReimbursementFragment_ViewBinding(ReimbursementFragment target, View source) {
    this.target = target;

    target.infoAlert = Utils.findRequiredViewAsType(source, R.id.info_alert, "field 'infoAlert'", AlertTextView.class);
    target.rideTitle = Utils.findRequiredViewAsType(source, R.id.ride_title, "field 'rideTitle'", IconTextView.class);
    target.rideItemsContainer = Utils.findRequiredViewAsType(source, R.id.ride_items_container, "field 'rideItemsContainer'", LinearLayout.class);
    target.rideSummaryAmount = Utils.findRequiredViewAsType(source, R.id.ride_summary_amount, "field 'rideSummaryAmount'", IconTextView.class);
    target.driveTitle = Utils.findRequiredViewAsType(source, R.id.drive_title, "field 'driveTitle'", IconTextView.class);
    target.driveItemsContainer = Utils.findRequiredViewAsType(source, R.id.drive_items_container, "field 'driveItemsContainer'", LinearLayout.class);
    target.driveSummaryAmount = Utils.findRequiredViewAsType(source, R.id.drive_summary_amount, "field 'driveSummaryAmount'", IconTextView.class);
    target.infoMessage = Utils.findRequiredViewAsType(source, R.id.info_message, "field 'infoMessage'", IconTextView.class);
  }

  @Override
  public void unbind() {
    ReimbursementFragment target = this.target;
    // Calling unbind twice throws, because target was set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.infoAlert = null;
    target.rideTitle = null;
    target.rideItemsContainer = null;
    target.rideSummaryAmount = null;
    target.driveTitle = null;
    target.driveItemsContainer = null;
    target.driveSummaryAmount = null;
    target.infoMessage = null;
  }
}
