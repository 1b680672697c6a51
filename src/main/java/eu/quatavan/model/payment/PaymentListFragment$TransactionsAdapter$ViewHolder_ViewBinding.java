/*
 * Connects the transaction row holder's view fields to the views inside one inflated row, and
 * later releases them. The constructor looks up each view by id in the source view and stores it
 * on the target; the typed lookups also cast to the field's class. unbind clears every one of
 * those fields and the stored target, so each binding can be cleared exactly once.
 */
package eu.quatavan.model.payment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class PaymentListFragment$TransactionsAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Kept so unbind can reach the holder; null after unbind, which marks this binding as cleared.
   */
  private PaymentListFragment.TransactionsAdapter.ViewHolder target;

  public PaymentListFragment$TransactionsAdapter$ViewHolder_ViewBinding(PaymentListFragment.TransactionsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // The quoted field name is used in the error raised when the id is missing from the row layout
    // or the view has the wrong type.
    target.dateContainer = Utils.findRequiredViewAsType(source, R.id.date_container, "field 'dateContainer'", LinearLayout.class);
    target.weekday = Utils.findRequiredViewAsType(source, R.id.weekday, "field 'weekday'", TextView.class);
    target.day = Utils.findRequiredViewAsType(source, R.id.day, "field 'day'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.amount = Utils.findRequiredViewAsType(source, R.id.amount, "field 'amount'", TextView.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", TextView.class);
    // The line and dot views are kept as plain View, so no cast is needed.
    target.lineTop = Utils.findRequiredView(source, R.id.line_top, "field 'lineTop'");
    target.lineBottom = Utils.findRequiredView(source, R.id.line_bottom, "field 'lineBottom'");
    target.dot = Utils.findRequiredView(source, R.id.dot_blue, "field 'dot'");
    target.dotFirst = Utils.findRequiredView(source, R.id.dot_blue_first, "field 'dotFirst'");
  }

  @Override
  public void unbind() {
    PaymentListFragment.TransactionsAdapter.ViewHolder target = this.target;
    // A second unbind fails here instead of silently clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dateContainer = null;
    target.weekday = null;
    target.day = null;
    target.date = null;
    target.description = null;
    target.amount = null;
    target.status = null;
    target.lineTop = null;
    target.lineBottom = null;
    target.dot = null;
    target.dotFirst = null;
  }
}
