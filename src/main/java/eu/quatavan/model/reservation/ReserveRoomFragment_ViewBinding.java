/*
 * Connects the room step's view fields to the inflated layout and clears them again. The
 * constructor finds the coordinator, the count text and the three buttons by id, checking each
 * type. unbind() nulls those five fields and drops the target, so the coordinator used for
 * snackbars is gone after unbinding.
 */
package eu.quatavan.model.reservation;

import android.view.View;
import android.widget.IconTextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;

public class ReserveRoomFragment_ViewBinding implements Unbinder {
  private ReserveRoomFragment target;

  public ReserveRoomFragment_ViewBinding(ReserveRoomFragment target, View source) {
    this.target = target;

    // Fails at bind time with the field name if the layout lacks the id or the view is not a
    // CoordinatorLayout; the same applies to each lookup below.
    target.mCoordinator = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'mCoordinator'", CoordinatorLayout.class);
    target.mRoomsText = Utils.findRequiredViewAsType(source, R.id.rooms, "field 'mRoomsText'", IconTextView.class);
    target.mBtnPlus = Utils.findRequiredViewAsType(source, R.id.plus, "field 'mBtnPlus'", OtoButton.class);
    target.mBtnMinus = Utils.findRequiredViewAsType(source, R.id.minus, "field 'mBtnMinus'", OtoButton.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", OtoButton.class);
  }

  @Override
  public void unbind() {
    ReserveRoomFragment target = this.target;
    // Calling unbind() twice throws, since the first call already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCoordinator = null;
    target.mRoomsText = null;
    target.mBtnPlus = null;
    target.mBtnMinus = null;
    target.mBtnNext = null;
  }
}
