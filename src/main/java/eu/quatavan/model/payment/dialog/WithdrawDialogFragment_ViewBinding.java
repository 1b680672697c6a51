/*
 * Finds the six required views of the withdraw dialog, including the step buttons and the amount
 * text that the validator checks, and assigns them to the fragment. Unbind sets them to null and
 * throws if it is called a second time.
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

public class WithdrawDialogFragment_ViewBinding implements Unbinder {
  private WithdrawDialogFragment target;

  public WithdrawDialogFragment_ViewBinding(WithdrawDialogFragment target, View source) {
    this.target = target;

    // Each lookup fails, naming the field, if its id is missing from the layout or the view is not
    // of the stated type.
    target.mInfo = Utils.findRequiredViewAsType(source, R.id.info, "field 'mInfo'", TextView.class);
    target.mBtnPlus = Utils.findRequiredViewAsType(source, R.id.plus, "field 'mBtnPlus'", OtoButton.class);
    target.mBtnMinus = Utils.findRequiredViewAsType(source, R.id.minus, "field 'mBtnMinus'", OtoButton.class);
    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
    target.mWarningMsg = Utils.findRequiredViewAsType(source, R.id.warning_impossible, "field 'mWarningMsg'", IconTextView.class);
    target.mAmountText = Utils.findRequiredViewAsType(source, R.id.amount, "field 'mAmountText'", IconTextView.class);
  }

  @Override
  public void unbind() {
    WithdrawDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mInfo = null;
    target.mBtnPlus = null;
    target.mBtnMinus = null;
    target.mLoader = null;
    target.mWarningMsg = null;
    target.mAmountText = null;
  }
}
