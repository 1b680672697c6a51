/*
 * Binds a reimbursement row holder's title and amount fields to the views with those ids inside a
 * row view, and clears both fields again on unbind.
 */
package eu.quatavan.model.payment;

import android.view.View;
import android.widget.IconTextView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class ReimbursementFragment$ItemsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ReimbursementFragment.ItemsAdapter.ViewHolder target;

  public ReimbursementFragment$ItemsAdapter$ViewHolder_ViewBinding(ReimbursementFragment.ItemsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.amount = Utils.findRequiredViewAsType(source, R.id.amount, "field 'amount'", IconTextView.class);
  }

  @Override
  public void unbind() {
    ReimbursementFragment.ItemsAdapter.ViewHolder target = this.target;
    // A second unbind finds target already null and throws, so each binding can be cleared only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.amount = null;
  }
}
