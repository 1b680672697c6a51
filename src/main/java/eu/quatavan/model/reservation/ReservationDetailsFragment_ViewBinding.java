/*
 * Binds the views of a reservation-details fragment. The constructor looks up seventeen views in
 * the given root by resource id and stores them in the fragment's fields. unbind() later clears
 * those fields and drops the fragment reference. Binding must happen before the fields are read,
 * and unbind() may be called only once per binding.
 */
package eu.quatavan.model.reservation;

import android.view.View;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.SpotsListView;

/**
 * Holds the fragment being bound; null marks the binding as already cleared.
 */
public class ReservationDetailsFragment_ViewBinding implements Unbinder {
  private ReservationDetailsFragment target;

  /**
   * Every lookup is required. If an id is missing from source, or a typed lookup finds a view of
   * another class, the helper throws. The layout must therefore contain all seventeen ids with
   * matching view types.
   */
  public ReservationDetailsFragment_ViewBinding(ReservationDetailsFragment target, View source) {
    this.target = target;

    target.mParent = Utils.findRequiredViewAsType(source, R.id.container, "field 'mParent'", LinearLayout.class);
    target.mUserPhoto = Utils.findRequiredViewAsType(source, R.id.user_photo, "field 'mUserPhoto'", ImageView.class);
    // The two route-type fields use the untyped lookup, so any View satisfies them.
    target.mRouteTypeBckgnd = Utils.findRequiredView(source, R.id.route_type_bckgnd, "field 'mRouteTypeBckgnd'");
    target.mRouteType = Utils.findRequiredView(source, R.id.route_type, "field 'mRouteType'");
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.details_title, "field 'mTitle'", IconTextView.class);
    target.mSpotsListView = Utils.findRequiredViewAsType(source, R.id.spots_container, "field 'mSpotsListView'", SpotsListView.class);
    target.mTerm = Utils.findRequiredViewAsType(source, R.id.term, "field 'mTerm'", IconTextView.class);
    target.mRooms = Utils.findRequiredViewAsType(source, R.id.rooms, "field 'mRooms'", IconTextView.class);
    target.mPrice = Utils.findRequiredViewAsType(source, R.id.price, "field 'mPrice'", IconTextView.class);
    target.mInfoContainer = Utils.findRequiredViewAsType(source, R.id.info_container, "field 'mInfoContainer'", RelativeLayout.class);
    target.mUserSmallPhoto = Utils.findRequiredViewAsType(source, R.id.user_small_photo, "field 'mUserSmallPhoto'", ImageView.class);
    target.mInfo = Utils.findRequiredViewAsType(source, R.id.info, "field 'mInfo'", IconTextView.class);
    target.mAdditionalMessage = Utils.findRequiredViewAsType(source, R.id.additional_message, "field 'mAdditionalMessage'", IconTextView.class);
    target.mResStatus = Utils.findRequiredViewAsType(source, R.id.status, "field 'mResStatus'", IconTextView.class);
    target.mResFooter = Utils.findRequiredViewAsType(source, R.id.footer, "field 'mResFooter'", LinearLayout.class);
    target.mResBtnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'mResBtnCancel'", OtoButton.class);
    target.mResBtnAccept = Utils.findRequiredViewAsType(source, R.id.btn_accept, "field 'mResBtnAccept'", OtoButton.class);
  }

  @Override
  public void unbind() {
    // The target is read into a local so the check and the clearing use one reference. A second
    // call throws instead of quietly doing nothing.
    ReservationDetailsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before the fields makes any later unbind() fail at the check above.
    this.target = null;

    // After this the fragment keeps no references to the views of the hierarchy it was bound to.
    target.mParent = null;
    target.mUserPhoto = null;
    target.mRouteTypeBckgnd = null;
    target.mRouteType = null;
    target.mTitle = null;
    target.mSpotsListView = null;
    target.mTerm = null;
    target.mRooms = null;
    target.mPrice = null;
    target.mInfoContainer = null;
    target.mUserSmallPhoto = null;
    target.mInfo = null;
    target.mAdditionalMessage = null;
    target.mResStatus = null;
    target.mResFooter = null;
    target.mResBtnCancel = null;
    target.mResBtnAccept = null;
  }
}
