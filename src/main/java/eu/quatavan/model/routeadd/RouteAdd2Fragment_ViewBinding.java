/*
 * Butter Knife binder for RouteAdd2Fragment. The constructor finds each required view in the given
 * hierarchy by id and assigns it to the fragment's field, and unbind sets all of those fields back
 * to null. If a view is missing or has the wrong type, the lookup fails with an exception naming
 * the field. The binder must be unbound only once.
 */
package eu.quatavan.model.routeadd;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import com.joanzapata.iconify.widget.IconButton;
import android.widget.IconRadioButton;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class RouteAdd2Fragment_ViewBinding implements Unbinder {
  /**
   * Held only until unbind. A null value marks the bindings as cleared.
   */
  private RouteAdd2Fragment target;

  /**
   * source must contain every id listed here. A layout lacking route_add_btn_publish, for example,
   * makes binding fail at that line.
   */
  public RouteAdd2Fragment_ViewBinding(RouteAdd2Fragment target, View source) {
    this.target = target;

    target.mCoordinator = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'mCoordinator'", CoordinatorLayout.class);
    target.mEditFrom = Utils.findRequiredViewAsType(source, R.id.route_add_place_a_text, "field 'mEditFrom'", TextView.class);
    target.mEditTo = Utils.findRequiredViewAsType(source, R.id.route_add_place_b_text, "field 'mEditTo'", TextView.class);
    target.mGpsFrom = Utils.findRequiredViewAsType(source, R.id.route_add_place_a_btn_gps, "field 'mGpsFrom'", Button.class);
    target.mClearFrom = Utils.findRequiredViewAsType(source, R.id.route_add_place_a_btn_clear, "field 'mClearFrom'", Button.class);
    target.mClearTo = Utils.findRequiredViewAsType(source, R.id.route_add_place_b_btn_clear, "field 'mClearTo'", Button.class);
    target.mRoomsPriceContainer = Utils.findRequiredViewAsType(source, R.id.route_add_layout_rooms_price, "field 'mRoomsPriceContainer'", LinearLayout.class);
    target.mRoomsPrice = Utils.findRequiredViewAsType(source, R.id.route_add_text_rooms_price, "field 'mRoomsPrice'", IconTextView.class);
    // Looked up without a type check, so any View is accepted for the separator.
    target.mRoomsPriceSeparator = Utils.findRequiredView(source, R.id.route_add_separator_rooms_price, "field 'mRoomsPriceSeparator'");
    target.mTimeListView = Utils.findRequiredViewAsType(source, R.id.route_add_list_term, "field 'mTimeListView'", RecyclerView.class);
    target.mTypeGroup = Utils.findRequiredViewAsType(source, R.id.route_add_type_group, "field 'mTypeGroup'", RadioGroup.class);
    target.mTypeDriver = Utils.findRequiredViewAsType(source, R.id.route_add_btn_type_driver, "field 'mTypeDriver'", IconRadioButton.class);
    target.mTypePassenger = Utils.findRequiredViewAsType(source, R.id.route_add_btn_type_passenger, "field 'mTypePassenger'", IconRadioButton.class);
    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
    target.mBtnMore = Utils.findRequiredViewAsType(source, R.id.route_add_btn_more, "field 'mBtnMore'", IconButton.class);
    target.mBtnPublish = Utils.findRequiredViewAsType(source, R.id.route_add_btn_publish, "field 'mBtnPublish'", IconButton.class);
  }

  @Override
  public void unbind() {
    RouteAdd2Fragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The binder drops its fragment reference before clearing the fields.
    this.target = null;

    // After unbinding the fragment holds no views, and any later access to these fields sees null.
    target.mCoordinator = null;
    target.mEditFrom = null;
    target.mEditTo = null;
    target.mGpsFrom = null;
    target.mClearFrom = null;
    target.mClearTo = null;
    target.mRoomsPriceContainer = null;
    target.mRoomsPrice = null;
    target.mRoomsPriceSeparator = null;
    target.mTimeListView = null;
    target.mTypeGroup = null;
    target.mTypeDriver = null;
    target.mTypePassenger = null;
    target.mLoader = null;
    target.mBtnMore = null;
    target.mBtnPublish = null;
  }
}
