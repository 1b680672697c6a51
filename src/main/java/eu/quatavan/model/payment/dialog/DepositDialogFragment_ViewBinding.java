/*
 * Connects DepositDialogFragment's annotated view fields to the views of a given layout root and
 * clears them again. ButterKnife.bind in the fragment reaches it, and unbind reverses it.
 */
package eu.quatavan.model.payment.dialog;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;

public class DepositDialogFragment_ViewBinding implements Unbinder {
  private DepositDialogFragment target;

  public DepositDialogFragment_ViewBinding(DepositDialogFragment target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the field when the id is missing from the layout or
    // the view has another type, so a layout mismatch surfaces at bind time.
    target.mInfo = Utils.findRequiredViewAsType(source, R.id.info, "field 'mInfo'", TextView.class);
    target.mBtnPlus = Utils.findRequiredViewAsType(source, R.id.plus, "field 'mBtnPlus'", OtoButton.class);
    target.mBtnMinus = Utils.findRequiredViewAsType(source, R.id.minus, "field 'mBtnMinus'", OtoButton.class);
    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
    target.mAmountText = Utils.findRequiredViewAsType(source, R.id.amount, "field 'mAmountText'", IconTextView.class);
  }

  @Override
  public void unbind() {
    DepositDialogFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is forgotten first so this object no longer holds the fragment.
    this.target = null;

    target.mInfo = null;
    target.mBtnPlus = null;
    target.mBtnMinus = null;
    target.mLoader = null;
    target.mAmountText = null;
  }
}
