/*
 * Connects the view fields of RouteAddRouteFragment to the views of an inflated layout and
 * releases them again. The constructor looks up each field's view by id and assigns it. unbind
 * sets each field back to null and works only once.
 */
package eu.quatavan.model.routeadd;

import android.view.View;
import android.widget.Button;
import android.widget.IconRadioButton;
import android.widget.IconTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class RouteAddRouteFragment_ViewBinding implements Unbinder
{
  /**
   * Cleared by unbind, and its being null marks the bindings as already released.
   */
  private RouteAddRouteFragment target;

  public RouteAddRouteFragment_ViewBinding(RouteAddRouteFragment target, View source)
  {
    this.target = target;

    // Each lookup fails if the id is missing from the layout or its view has another type, and the
    // message names the field.
    target.mEditFrom = Utils.findRequiredViewAsType(source, R.id.route_add_place_a_text, "field 'mEditFrom'", TextView.class);
    target.mEditTo = Utils.findRequiredViewAsType(source, R.id.route_add_place_b_text, "field 'mEditTo'", TextView.class);
    target.mGpsFrom = Utils.findRequiredViewAsType(source, R.id.route_add_place_a_btn_gps, "field 'mGpsFrom'", Button.class);
    target.mClearFrom = Utils.findRequiredViewAsType(source, R.id.route_add_place_a_btn_clear, "field 'mClearFrom'", Button.class);
    target.mClearTo = Utils.findRequiredViewAsType(source, R.id.route_add_place_b_btn_clear, "field 'mClearTo'", Button.class);
    target.mRouteInfo = Utils.findRequiredViewAsType(source, R.id.route_add_route_info, "field 'mRouteInfo'", IconTextView.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.route_add_btn_next, "field 'mBtnNext'", Button.class);
    target.mTypeGroup = Utils.findRequiredViewAsType(source, R.id.route_add_type_group, "field 'mTypeGroup'", RadioGroup.class);
    target.mTypeDriver = Utils.findRequiredViewAsType(source, R.id.route_add_btn_type_driver, "field 'mTypeDriver'", IconRadioButton.class);
    target.mTypePassenger = Utils.findRequiredViewAsType(source, R.id.route_add_btn_type_passenger, "field 'mTypePassenger'", IconRadioButton.class);
  }

  @Override
  public void unbind()
  {
    RouteAddRouteFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields keeps the fragment from holding views of a layout that is gone.
    target.mEditFrom = null;
    target.mEditTo = null;
    target.mGpsFrom = null;
    target.mClearFrom = null;
    target.mClearTo = null;
    target.mRouteInfo = null;
    target.mBtnNext = null;
    target.mTypeGroup = null;
    target.mTypeDriver = null;
    target.mTypePassenger = null;
  }
}
