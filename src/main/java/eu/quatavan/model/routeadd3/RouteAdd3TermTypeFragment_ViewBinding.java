/*
 * Binds the four option views of RouteAdd3TermTypeFragment from its layout and clears them again
 * on unbind.
 */
package eu.quatavan.model.routeadd3;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class RouteAdd3TermTypeFragment_ViewBinding implements Unbinder {
  private RouteAdd3TermTypeFragment target;

  public RouteAdd3TermTypeFragment_ViewBinding(RouteAdd3TermTypeFragment target, View source) {
    this.target = target;

    // The arrow fields are declared as plain View, so they are looked up without a type cast.
    target.optionSingleAngle = Utils.findRequiredView(source, R.id.option_single_angle, "field 'optionSingleAngle'");
    target.optionSingleContainer = Utils.findRequiredViewAsType(source, R.id.option_single_container, "field 'optionSingleContainer'", RelativeLayout.class);
    target.optionPeriodicAngle = Utils.findRequiredView(source, R.id.option_periodic_angle, "field 'optionPeriodicAngle'");
    target.optionPeriodicContainer = Utils.findRequiredViewAsType(source, R.id.option_periodic_container, "field 'optionPeriodicContainer'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    RouteAdd3TermTypeFragment target = this.target;
    // Unbinding a second time throws, because target was already cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.optionSingleAngle = null;
    target.optionSingleContainer = null;
    target.optionPeriodicAngle = null;
    target.optionPeriodicContainer = null;
  }
}
