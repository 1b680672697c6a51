/*
 * Attaches the summary fragment's nine views to its fields and detaches them again. The
 * constructor looks up each view by id in the inflated layout and assigns it. unbind clears every
 * field once and throws if it is called a second time.
 */
package eu.quatavan.model.reservation;

import android.view.View;
import android.widget.IconTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.SpotsListView;
import eu.quatavan.widget.UrlImageView;

public class ReserveSummaryFragment_ViewBinding implements Unbinder {
  private ReserveSummaryFragment target;

  /**
   * Each lookup throws, quoting the field description, when the id is absent or the view has
   * another type, so the layout must contain all nine views.
   */
  public ReserveSummaryFragment_ViewBinding(ReserveSummaryFragment target, View source) {
    this.target = target;

    target.mUserPhoto = Utils.findRequiredViewAsType(source, R.id.user_photo, "field 'mUserPhoto'", UrlImageView.class);
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'mUserName'", IconTextView.class);
    target.mSpotsListView = Utils.findRequiredViewAsType(source, R.id.spots_list, "field 'mSpotsListView'", SpotsListView.class);
    target.mTerm = Utils.findRequiredViewAsType(source, R.id.term, "field 'mTerm'", IconTextView.class);
    target.mRooms = Utils.findRequiredViewAsType(source, R.id.rooms, "field 'mRooms'", IconTextView.class);
    target.mPrice = Utils.findRequiredViewAsType(source, R.id.price, "field 'mPrice'", IconTextView.class);
    target.mPayment = Utils.findRequiredViewAsType(source, R.id.payment, "field 'mPayment'", IconTextView.class);
    target.mStatus = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatus'", IconTextView.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", OtoButton.class);
  }

  @Override
  public void unbind() {
    // target is cleared before the fields, so a repeated call fails the null check instead of
    // clearing again.
    ReserveSummaryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to views that are no longer in use.
    target.mUserPhoto = null;
    target.mUserName = null;
    target.mSpotsListView = null;
    target.mTerm = null;
    target.mRooms = null;
    target.mPrice = null;
    target.mPayment = null;
    target.mStatus = null;
    target.mBtnNext = null;
  }
}
