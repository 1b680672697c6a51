/*
 * Binds the loader view of RouteAdd3Activity for ButterKnife, looking it up by id in the given
 * root, which defaults to the window's decor view. unbind clears the field and throws if called
 * again after the binding was cleared.
 */
package eu.quatavan;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class RouteAdd3Activity_ViewBinding implements Unbinder {
  private RouteAdd3Activity target;

  public RouteAdd3Activity_ViewBinding(RouteAdd3Activity target) {
    this(target, target.getWindow().getDecorView());
  }

  public RouteAdd3Activity_ViewBinding(RouteAdd3Activity target, View source) {
    this.target = target;

    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    RouteAdd3Activity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoader = null;
  }
}
