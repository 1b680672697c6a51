/*
 * Looks up the description and amount text views of one operation row and stores them on that
 * row's holder. Unbind clears both fields and works only once: a second call finds the target
 * already null and throws.
 */
package eu.quatavan.model.payment.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class TransactionDetailsDialogFragment$OperationsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private TransactionDetailsDialogFragment.OperationsAdapter.ViewHolder target;

  public TransactionDetailsDialogFragment$OperationsAdapter$ViewHolder_ViewBinding(TransactionDetailsDialogFragment.OperationsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Fails, naming the quoted field, if the row layout lacks this id or the view is not a
    // TextView.
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.amount = Utils.findRequiredViewAsType(source, R.id.amount, "field 'amount'", TextView.class);
  }

  @Override
  public void unbind() {
    TransactionDetailsDialogFragment.OperationsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.description = null;
    target.amount = null;
  }
}
