/*
 * Connects the summary fragment to its layout. The constructor looks up each view by id in the
 * source view and assigns it to the matching field of the target. Each lookup requires the view to
 * exist, and all but the divider must also have the field's type. unbind reverses this by nulling
 * every field and dropping the target.
 */
package eu.quatavan.model.routeadd3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.SpotsListView;

public class RouteAdd3SummaryFragment_ViewBinding implements Unbinder {
  private RouteAdd3SummaryFragment target;

  public RouteAdd3SummaryFragment_ViewBinding(RouteAdd3SummaryFragment target, View source) {
    this.target = target;

    target.spotsList = Utils.findRequiredViewAsType(source, R.id.spots_list, "field 'spotsList'", SpotsListView.class);
    target.term = Utils.findRequiredViewAsType(source, R.id.term, "field 'term'", IconTextView.class);
    target.role = Utils.findRequiredViewAsType(source, R.id.role, "field 'role'", IconTextView.class);
    target.price = Utils.findRequiredViewAsType(source, R.id.price, "field 'price'", IconTextView.class);
    target.priceContainer = Utils.findRequiredViewAsType(source, R.id.price_container, "field 'priceContainer'", ViewGroup.class);
    // The divider field is a plain View, so only presence is required, not a particular type.
    target.priceDivider = Utils.findRequiredView(source, R.id.price_divider, "field 'priceDivider'");
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", IconTextView.class);
    target.btnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'btnNext'", OtoButton.class);
  }

  @Override
  public void unbind() {
    RouteAdd3SummaryFragment target = this.target;
    // A second unbind throws, because the first one cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the target first lets the early check above detect repeated calls.
    this.target = null;

    target.spotsList = null;
    target.term = null;
    target.role = null;
    target.price = null;
    target.priceContainer = null;
    target.priceDivider = null;
    target.description = null;
    target.btnNext = null;
  }
}
