/*
 * Binds the five views of one departure-time row to the row holder's fields by resource id, and
 * clears those fields again on unbind; the constructor must run before unbind, and unbind works
 * only once per binding.
 */
package eu.quatavan.model.routeadd;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class RouteAdd2Fragment$RouteAddTimeAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields are filled here; set to null by unbind, which marks the binding as
   * cleared.
   */
  private RouteAdd2Fragment.RouteAddTimeAdapter.ViewHolder target;

  public RouteAdd2Fragment$RouteAddTimeAdapter$ViewHolder_ViewBinding(RouteAdd2Fragment.RouteAddTimeAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws, with the quoted field name in its message, if the row layout lacks the
    // id or the view found there is not of the requested class.
    target.container = Utils.findRequiredViewAsType(source, R.id.route_add_time_item_container, "field 'container'", RelativeLayout.class);
    target.caption = Utils.findRequiredViewAsType(source, R.id.route_add_time_item_caption, "field 'caption'", TextView.class);
    target.timeString = Utils.findRequiredViewAsType(source, R.id.route_add_time_item_time_string, "field 'timeString'", TextView.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.route_add_time_item_time, "field 'time'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.route_add_time_item_title, "field 'title'", TextView.class);
  }

  @Override
  public void unbind() {
    RouteAdd2Fragment.RouteAddTimeAdapter.ViewHolder target = this.target;
    // A second unbind finds the target already null and throws, so each binding can be cleared
    // exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the holder's references to the row views after unbinding.
    target.container = null;
    target.caption = null;
    target.timeString = null;
    target.time = null;
    target.title = null;
  }
}
