/*
 * Connects ChooseLocationMapFragment's seven view fields to views in its inflated layout, and
 * clears them again. The fragment keeps the Unbinder returned by ButterKnife.bind and calls unbind
 * in onDestroyView. The constructor looks up each id as a required view of the declared type,
 * except marker, which is taken as a plain View. unbind nulls every field and can run only once; a
 * second call throws IllegalStateException.
 */
package eu.quatavan.model;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionButton;

import eu.quatavan.R;
import eu.quatavan.model.ride.DropdownLoadingToast;
import eu.quatavan.widget.OtoButton;

public class ChooseLocationMapFragment_ViewBinding implements Unbinder {
  private ChooseLocationMapFragment target;

  public ChooseLocationMapFragment_ViewBinding(ChooseLocationMapFragment target, View source) {
    this.target = target;

    target.mapContainer = Utils.findRequiredViewAsType(source, R.id.map_container, "field 'mapContainer'", FrameLayout.class);
    target.rideMapAlert = Utils.findRequiredViewAsType(source, R.id.ride_map_alert, "field 'rideMapAlert'", DropdownLoadingToast.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'btnCancel'", OtoButton.class);
    target.btnAccept = Utils.findRequiredViewAsType(source, R.id.btn_accept, "field 'btnAccept'", OtoButton.class);
    target.reservationFooter = Utils.findRequiredViewAsType(source, R.id.reservation_footer, "field 'reservationFooter'", LinearLayout.class);
    // marker is only used as a plain View, to hold the drawable set as its background, so no type
    // check is needed.
    target.marker = Utils.findRequiredView(source, R.id.map_marker, "field 'marker'");
    target.mBtnCurrentLocation = Utils.findRequiredViewAsType(source, R.id.btn_current_location, "field 'mBtnCurrentLocation'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    ChooseLocationMapFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes any repeated call fail at the check above.
    this.target = null;

    target.mapContainer = null;
    target.rideMapAlert = null;
    target.btnCancel = null;
    target.btnAccept = null;
    target.reservationFooter = null;
    target.marker = null;
    target.mBtnCurrentLocation = null;
  }
}
