/*
 * Connects RideDetailsFragment's view fields to a view hierarchy and later disconnects them. The
 * constructor looks up each view by id in the source view and stores it in the fragment field of
 * the same name, checking its type along the way. unbind() clears every one of those fields and
 * forgets the fragment, so a second call throws.
 */
package eu.quatavan.model.ride;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.SpotsListView;
import eu.quatavan.widget.UrlImageView;

public class RideDetailsFragment_ViewBinding implements Unbinder {
  /**
   * Non-null while bound. Set to null by unbind, which is how a repeated unbind is detected.
   */
  private RideDetailsFragment target;

  public RideDetailsFragment_ViewBinding(RideDetailsFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type. The quoted string
    // names the field in that error message.
    target.mCoordinator = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mCoordinator'", CoordinatorLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scroll, "field 'mScrollView'", NestedScrollView.class);
    target.mMapContainer = Utils.findRequiredViewAsType(source, R.id.map_fragment, "field 'mMapContainer'", FrameLayout.class);
    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
    target.mLegend = Utils.findRequiredViewAsType(source, R.id.legend, "field 'mLegend'", IconTextView.class);
    target.mUserPhoto = Utils.findRequiredViewAsType(source, R.id.user_photo, "field 'mUserPhoto'", UrlImageView.class);
    target.mBtnCall = Utils.findRequiredViewAsType(source, R.id.btn_call, "field 'mBtnCall'", OtoButton.class);
    target.mBtnMessage = Utils.findRequiredViewAsType(source, R.id.btn_message, "field 'mBtnMessage'", OtoButton.class);
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'mUserName'", IconTextView.class);
    target.mCarnetPosition = Utils.findRequiredViewAsType(source, R.id.carnet_position, "field 'mCarnetPosition'", IconTextView.class);
    target.mSpotsList = Utils.findRequiredViewAsType(source, R.id.spots_list, "field 'mSpotsList'", SpotsListView.class);
    target.mTerm = Utils.findRequiredViewAsType(source, R.id.term, "field 'mTerm'", IconTextView.class);
    // This field is a plain View, so it needs no type check.
    target.mRoomsSeparator = Utils.findRequiredView(source, R.id.rooms_separator, "field 'mRoomsSeparator'");
    target.mRoomsContainer = Utils.findRequiredViewAsType(source, R.id.rooms_container, "field 'mRoomsContainer'", RelativeLayout.class);
    target.mRooms = Utils.findRequiredViewAsType(source, R.id.rooms, "field 'mRooms'", IconTextView.class);
    target.mPrice = Utils.findRequiredViewAsType(source, R.id.price, "field 'mPrice'", IconTextView.class);
    target.mPayment = Utils.findRequiredViewAsType(source, R.id.payment, "field 'mPayment'", IconTextView.class);
    target.mCommonDistance = Utils.findRequiredViewAsType(source, R.id.common_distance, "field 'mCommonDistance'", IconTextView.class);
    target.mDetour = Utils.findRequiredViewAsType(source, R.id.detour, "field 'mDetour'", IconTextView.class);
    target.mBtnMapExpand = Utils.findRequiredViewAsType(source, R.id.map_btn_expand, "field 'mBtnMapExpand'", ImageView.class);
    target.mMatchStatus = Utils.findRequiredViewAsType(source, R.id.match_status, "field 'mMatchStatus'", IconTextView.class);
    target.mMatchFooter = Utils.findRequiredViewAsType(source, R.id.match_footer, "field 'mMatchFooter'", LinearLayout.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", OtoButton.class);
    target.mResStatus = Utils.findRequiredViewAsType(source, R.id.status, "field 'mResStatus'", IconTextView.class);
    target.mResFooter = Utils.findRequiredViewAsType(source, R.id.reservation_footer, "field 'mResFooter'", LinearLayout.class);
    target.mResBtnAccept = Utils.findRequiredViewAsType(source, R.id.btn_accept, "field 'mResBtnAccept'", OtoButton.class);
    target.mResBtnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'mResBtnCancel'", OtoButton.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local and the field is nulled before any work, so a second unbind
    // fails at the check instead of touching the fragment.
    RideDetailsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the fragment from keeping references to a view hierarchy that is
    // being torn down.
    target.mCoordinator = null;
    target.mToolbar = null;
    target.mScrollView = null;
    target.mMapContainer = null;
    target.mLoader = null;
    target.mLegend = null;
    target.mUserPhoto = null;
    target.mBtnCall = null;
    target.mBtnMessage = null;
    target.mUserName = null;
    target.mCarnetPosition = null;
    target.mSpotsList = null;
    target.mTerm = null;
    target.mRoomsSeparator = null;
    target.mRoomsContainer = null;
    target.mRooms = null;
    target.mPrice = null;
    target.mPayment = null;
    target.mCommonDistance = null;
    target.mDetour = null;
    target.mBtnMapExpand = null;
    target.mMatchStatus = null;
    target.mMatchFooter = null;
    target.mBtnNext = null;
    target.mResStatus = null;
    target.mResFooter = null;
    target.mResBtnAccept = null;
    target.mResBtnCancel = null;
  }
}
