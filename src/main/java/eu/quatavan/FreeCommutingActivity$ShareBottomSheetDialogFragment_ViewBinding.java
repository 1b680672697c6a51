/*
 * Binds the share sheet's three buttons into the fragment from the root view passed in, and nulls
 * them on unbind(). There is only the two-argument constructor, so the caller must supply the
 * inflated layout as the root. Each lookup throws if a button is missing, and a second unbind()
 * throws.
 */
package eu.quatavan;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FreeCommutingActivity$ShareBottomSheetDialogFragment_ViewBinding implements Unbinder {
  private FreeCommutingActivity.ShareBottomSheetDialogFragment target;

  public FreeCommutingActivity$ShareBottomSheetDialogFragment_ViewBinding(FreeCommutingActivity.ShareBottomSheetDialogFragment target,
      View source) {
    this.target = target;

    target.btnText = Utils.findRequiredViewAsType(source, R.id.btn_text, "field 'btnText'", Button.class);
    target.btnEmail = Utils.findRequiredViewAsType(source, R.id.btn_email, "field 'btnEmail'", Button.class);
    target.btnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'btnClose'", Button.class);
  }

  @Override
  public void unbind() {
    FreeCommutingActivity.ShareBottomSheetDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnText = null;
    target.btnEmail = null;
    target.btnClose = null;
  }
}
