/*
 * Assigns FillPhoneActivity's loader overlay from the given root view, which defaults to the
 * window's decor view, and clears it on unbind(). The lookup throws if the view is missing, and
 * unbinding twice throws too.
 */
package eu.quatavan;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FillPhoneActivity_ViewBinding implements Unbinder {
  private FillPhoneActivity target;

  public FillPhoneActivity_ViewBinding(FillPhoneActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public FillPhoneActivity_ViewBinding(FillPhoneActivity target, View source) {
    this.target = target;

    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    FillPhoneActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoader = null;
  }
}
