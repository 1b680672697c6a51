/*
 * Finds the five required views of the details dialog in the inflated layout and assigns them to
 * the fragment's fields. Unbind sets them all to null, and a second unbind throws because the
 * target is already cleared.
 */
package eu.quatavan.model.payment.dialog;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class TransactionDetailsDialogFragment_ViewBinding implements Unbinder {
  private TransactionDetailsDialogFragment target;

  public TransactionDetailsDialogFragment_ViewBinding(TransactionDetailsDialogFragment target,
      View source) {
    this.target = target;

    // Each lookup fails, naming the field, if its id is missing from the layout or its view has
    // another type. A layout change must keep these ids and types.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mList = Utils.findRequiredViewAsType(source, R.id.list, "field 'mList'", LinearLayout.class);
    target.mSummaryStatus = Utils.findRequiredViewAsType(source, R.id.summary_status, "field 'mSummaryStatus'", TextView.class);
    target.mSummaryAmount = Utils.findRequiredViewAsType(source, R.id.summary_amount, "field 'mSummaryAmount'", TextView.class);
    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    TransactionDetailsDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mList = null;
    target.mSummaryStatus = null;
    target.mSummaryAmount = null;
    target.mLoader = null;
  }
}
