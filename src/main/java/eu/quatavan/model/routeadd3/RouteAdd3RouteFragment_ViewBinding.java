/*
 * Connects the route fragment's annotated view fields to the views in its inflated layout and
 * releases them again. The constructor looks each id up in the source view and casts it to the
 * field's type, failing with the given field description if a required view is missing. unbind
 * clears the fields and refuses a second call by throwing IllegalStateException.
 */
package eu.quatavan.model.routeadd3;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.AutoCompleteListView;
import eu.quatavan.widget.OtoButton;

public class RouteAdd3RouteFragment_ViewBinding implements Unbinder {
  private RouteAdd3RouteFragment target;

  public RouteAdd3RouteFragment_ViewBinding(RouteAdd3RouteFragment target, View source) {
    this.target = target;

    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'mScrollView'", ScrollView.class);
    target.mMapContainer = Utils.findRequiredViewAsType(source, R.id.map_container, "field 'mMapContainer'", FrameLayout.class);
    target.mAutoCompleteListView = Utils.findRequiredViewAsType(source, R.id.autocomplete_list_view, "field 'mAutoCompleteListView'", AutoCompleteListView.class);
    target.mBtnAddWaypoint = Utils.findRequiredViewAsType(source, R.id.add_waypoint, "field 'mBtnAddWaypoint'", IconTextView.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", OtoButton.class);
  }

  @Override
  public void unbind() {
    RouteAdd3RouteFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind fail the check above.
    this.target = null;

    target.mScrollView = null;
    target.mMapContainer = null;
    target.mAutoCompleteListView = null;
    target.mBtnAddWaypoint = null;
    target.mBtnNext = null;
  }
}
