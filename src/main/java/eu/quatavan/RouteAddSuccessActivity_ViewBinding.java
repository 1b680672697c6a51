/*
 * Binds the toolbar and next button of RouteAddSuccessActivity by id from the given root, which
 * defaults to the decor view. Binding fails with the field name when either view is missing or has
 * another type. unbind clears both fields and throws when the binding was already cleared.
 */
package eu.quatavan;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.widget.OtoButton;

public class RouteAddSuccessActivity_ViewBinding implements Unbinder {
  private RouteAddSuccessActivity target;

  public RouteAddSuccessActivity_ViewBinding(RouteAddSuccessActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public RouteAddSuccessActivity_ViewBinding(RouteAddSuccessActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", OtoButton.class);
  }

  @Override
  public void unbind() {
    RouteAddSuccessActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mBtnNext = null;
  }
}
