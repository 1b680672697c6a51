package eu.quatavan;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.widget.OtoButton;

/**
 * Binds the coupon code, the two texts and the share button of FreeCommutingActivity. Each lookup
 * throws if the id is missing or the view has another type.
 */
public class FreeCommutingActivity_ViewBinding implements Unbinder {
  private FreeCommutingActivity target;

  public FreeCommutingActivity_ViewBinding(FreeCommutingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public FreeCommutingActivity_ViewBinding(FreeCommutingActivity target, View source) {
    this.target = target;

    target.code = Utils.findRequiredViewAsType(source, R.id.code, "field 'code'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.info = Utils.findRequiredViewAsType(source, R.id.info, "field 'info'", TextView.class);
    target.btnShare = Utils.findRequiredViewAsType(source, R.id.btn_share, "field 'btnShare'", OtoButton.class);
  }

  @Override
  public void unbind() {
    FreeCommutingActivity target = this.target;
    // unbind may run only once. A second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.code = null;
    target.title = null;
    target.info = null;
    target.btnShare = null;
  }
}
