/*
 * Wires a RouteDetailsFragment's view fields to views found by id under a given root view, and
 * later releases them. The constructor looks up each view once and stores it straight into the
 * fragment's fields. unbind clears those same fields and its own reference to the fragment, so it
 * can run only once for each binding. Both parts follow Butter Knife's Unbinder contract.
 */
package eu.quatavan.model.route;

import android.view.View;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.SpotsListView;
import eu.quatavan.widget.UrlImageView;

public class RouteDetailsFragment_ViewBinding implements Unbinder {
  /**
   * Null once unbind has run; unbind checks it to detect a second call.
   */
  private RouteDetailsFragment target;

  /**
   * Every lookup is required: Butter Knife's Utils throws an IllegalStateException, naming the
   * field from the quoted description, if the id is absent under source, so the layout must
   * contain all of these ids. The AsType variant also casts to the given class and throws when the
   * view is of another type.
   */
  public RouteDetailsFragment_ViewBinding(RouteDetailsFragment target, View source) {
    this.target = target;

    target.mCoordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'mCoordinatorLayout'", CoordinatorLayout.class);
    target.mParent = Utils.findRequiredViewAsType(source, R.id.route_details_parent, "field 'mParent'", RelativeLayout.class);
    target.mUserPhoto = Utils.findRequiredViewAsType(source, R.id.route_details_user_photo, "field 'mUserPhoto'", UrlImageView.class);
    target.mVehiclePhoto = Utils.findRequiredViewAsType(source, R.id.route_details_vehicle_photo, "field 'mVehiclePhoto'", UrlImageView.class);
    // These lookups return a plain View with no cast, so the matching fields take the untyped
    // View.
    target.mRouteType = Utils.findRequiredView(source, R.id.route_details_route_type, "field 'mRouteType'");
    target.mRouteTypeBckgnd = Utils.findRequiredView(source, R.id.route_details_route_type_bckgnd, "field 'mRouteTypeBckgnd'");
    target.mOptionsContainer = Utils.findRequiredViewAsType(source, R.id.route_details_options_container, "field 'mOptionsContainer'", LinearLayout.class);
    target.mOptionSmoking = Utils.findRequiredView(source, R.id.route_details_option_smoking, "field 'mOptionSmoking'");
    target.mOptionAC = Utils.findRequiredView(source, R.id.route_details_option_ac, "field 'mOptionAC'");
    target.mOptionAllowPets = Utils.findRequiredView(source, R.id.route_details_option_pets_allowed, "field 'mOptionAllowPets'");
    target.mOptionOnlyWomens = Utils.findRequiredView(source, R.id.route_details_option_only_womens, "field 'mOptionOnlyWomens'");
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.route_details_title, "field 'mTitle'", IconTextView.class);
    target.mTerm = Utils.findRequiredViewAsType(source, R.id.route_details_term, "field 'mTerm'", IconTextView.class);
    target.mRooms = Utils.findRequiredViewAsType(source, R.id.route_details_rooms, "field 'mRooms'", IconTextView.class);
    target.mPrice = Utils.findRequiredViewAsType(source, R.id.route_details_price, "field 'mPrice'", IconTextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.route_details_description, "field 'mDescription'", IconTextView.class);
    target.mDescriptionContainer = Utils.findRequiredViewAsType(source, R.id.route_details_description_container, "field 'mDescriptionContainer'", LinearLayout.class);
    target.mSpotsListView = Utils.findRequiredViewAsType(source, R.id.route_details_spots_container, "field 'mSpotsListView'", SpotsListView.class);
    target.mVehicleDescription = Utils.findRequiredViewAsType(source, R.id.route_details_vehicle_description, "field 'mVehicleDescription'", IconTextView.class);
    target.mPriceRoomsContainer = Utils.findRequiredViewAsType(source, R.id.route_details_pricerooms_container, "field 'mPriceRoomsContainer'", LinearLayout.class);
    // The header and footer buttons are cast to OtoButton, so these ids must point at that widget
    // type in the layout.
    target.mHeaderBtn = Utils.findRequiredViewAsType(source, R.id.route_details_header_btn_change_date, "field 'mHeaderBtn'", OtoButton.class);
    target.mHeaderText = Utils.findRequiredViewAsType(source, R.id.route_details_header_text, "field 'mHeaderText'", TextView.class);
    target.mHeader = Utils.findRequiredViewAsType(source, R.id.route_details_header, "field 'mHeader'", RelativeLayout.class);
    target.mTripInfo = Utils.findRequiredViewAsType(source, R.id.route_details_trip_info, "field 'mTripInfo'", IconTextView.class);
    target.mReservePanel = Utils.findRequiredViewAsType(source, R.id.route_details_btn_footer, "field 'mReservePanel'", LinearLayout.class);
    target.mReserveBtn = Utils.findRequiredViewAsType(source, R.id.route_details_btn_reserve, "field 'mReserveBtn'", OtoButton.class);
    target.mResPassengerPanel = Utils.findRequiredViewAsType(source, R.id.route_details_res_passenger_footer, "field 'mResPassengerPanel'", RelativeLayout.class);
    target.mResPassengerPhoto = Utils.findRequiredViewAsType(source, R.id.route_details_res_passenger_photo, "field 'mResPassengerPhoto'", UrlImageView.class);
    target.mResPassengerText = Utils.findRequiredViewAsType(source, R.id.route_details_res_passenger_text, "field 'mResPassengerText'", TextView.class);
    target.mResPassengerBtn = Utils.findRequiredViewAsType(source, R.id.route_details_res_passenger_btn, "field 'mResPassengerBtn'", OtoButton.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    // The reference is read into a local and cleared before the fields are touched, so a second
    // unbind fails fast with IllegalStateException instead of nulling an already released fragment
    // again.
    RouteDetailsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each field set in the constructor is nulled here, so the fragment no longer holds views from
    // the released layout; a field added to one list must also be added to the other.
    target.mCoordinatorLayout = null;
    target.mParent = null;
    target.mUserPhoto = null;
    target.mVehiclePhoto = null;
    target.mRouteType = null;
    target.mRouteTypeBckgnd = null;
    target.mOptionsContainer = null;
    target.mOptionSmoking = null;
    target.mOptionAC = null;
    target.mOptionAllowPets = null;
    target.mOptionOnlyWomens = null;
    target.mTitle = null;
    target.mTerm = null;
    target.mRooms = null;
    target.mPrice = null;
    target.mDescription = null;
    target.mDescriptionContainer = null;
    target.mSpotsListView = null;
    target.mVehicleDescription = null;
    target.mPriceRoomsContainer = null;
    target.mHeaderBtn = null;
    target.mHeaderText = null;
    target.mHeader = null;
    target.mTripInfo = null;
    target.mReservePanel = null;
    target.mReserveBtn = null;
    target.mResPassengerPanel = null;
    target.mResPassengerPhoto = null;
    target.mResPassengerText = null;
    target.mResPassengerBtn = null;
  }
}
