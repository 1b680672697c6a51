/*
 * Fills IbanDialogFragment's edit field and loader from a layout root when ButterKnife.bind runs,
 * and sets both back to null in unbind.
 */
package eu.quatavan.model.payment.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class IbanDialogFragment_ViewBinding implements Unbinder {
  private IbanDialogFragment target;

  public IbanDialogFragment_ViewBinding(IbanDialogFragment target, View source) {
    this.target = target;

    // Fails with an error naming the field if the id is absent or the view is not of the requested
    // type.
    target.mEdit = Utils.findRequiredViewAsType(source, R.id.edit, "field 'mEdit'", EditText.class);
    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    IbanDialogFragment target = this.target;
    // Unbinding twice throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEdit = null;
    target.mLoader = null;
  }
}
