/*
 * Binds the payment list fragment's view fields to views found by id in an inflated layout, and
 * clears them again later. The constructor looks up each required view and stores it straight into
 * the target's package-visible fields. unbind() nulls the same fields and drops the target
 * reference, so each binding can be cleared only once.
 */
package eu.quatavan.model.payment;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;

public class PaymentListFragment_ViewBinding implements Unbinder {
  private PaymentListFragment target;

  public PaymentListFragment_ViewBinding(PaymentListFragment target, View source) {
    this.target = target;

    // Each lookup fails with an error quoting the given field text if the id is absent or the view
    // is not of the requested class, so a layout change shows up at bind time.
    target.mBalance = Utils.findRequiredViewAsType(source, R.id.balance, "field 'mBalance'", TextView.class);
    target.mBtnWithdraw = Utils.findRequiredViewAsType(source, R.id.btn_withdraw, "field 'mBtnWithdraw'", OtoButton.class);
    target.mBtnDeposit = Utils.findRequiredViewAsType(source, R.id.btn_deposit, "field 'mBtnDeposit'", OtoButton.class);
    target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mSwipeRefresh'", SwipeRefreshLayout.class);
    target.mRecycler = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecycler'", RecyclerView.class);
    target.mPromoEdit = Utils.findRequiredViewAsType(source, R.id.promo_edit, "field 'mPromoEdit'", EditText.class);
    target.mPromoBtn = Utils.findRequiredViewAsType(source, R.id.promo_btn, "field 'mPromoBtn'", OtoButton.class);
  }

  @Override
  public void unbind() {
    PaymentListFragment target = this.target;
    // A second unbind() finds target already null and throws rather than silently clearing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBalance = null;
    target.mBtnWithdraw = null;
    target.mBtnDeposit = null;
    target.mSwipeRefresh = null;
    target.mRecycler = null;
    target.mPromoEdit = null;
    target.mPromoBtn = null;
  }
}
