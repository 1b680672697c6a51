/*
 * Fills the dialog fragment's view fields from an inflated layout and clears them again on unbind.
 * The constructor looks up each id in the source view and assigns it with the expected type.
 * unbind nulls the same fields and drops the target reference, so the bindings can be cleared only
 * once.
 */
package eu.quatavan.model.ride.dialog;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class ChangeRoleDialogFragment_ViewBinding implements Unbinder {
  private ChangeRoleDialogFragment target;

  public ChangeRoleDialogFragment_ViewBinding(ChangeRoleDialogFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is absent from the layout or the view has another
    // type. The quoted field name is used in that error.
    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
    target.mRadioGroup = Utils.findRequiredViewAsType(source, R.id.option_group, "field 'mRadioGroup'", RadioGroup.class);
    target.mBtnDriver = Utils.findRequiredViewAsType(source, R.id.option_driver, "field 'mBtnDriver'", RadioButton.class);
    target.mBtnPassenger = Utils.findRequiredViewAsType(source, R.id.option_passenger, "field 'mBtnPassenger'", RadioButton.class);
    target.mBtnUndefined = Utils.findRequiredViewAsType(source, R.id.option_undefined, "field 'mBtnUndefined'", RadioButton.class);
    target.mWarningIsPassenger = Utils.findRequiredViewAsType(source, R.id.warning_message_is_passenger, "field 'mWarningIsPassenger'", IconTextView.class);
    target.mWarningIsDriver = Utils.findRequiredViewAsType(source, R.id.warning_message_is_driver, "field 'mWarningIsDriver'", IconTextView.class);
  }

  @Override
  public void unbind() {
    ChangeRoleDialogFragment target = this.target;
    // target is cleared before the fields, so a second unbind call hits this check and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoader = null;
    target.mRadioGroup = null;
    target.mBtnDriver = null;
    target.mBtnPassenger = null;
    target.mBtnUndefined = null;
    target.mWarningIsPassenger = null;
    target.mWarningIsDriver = null;
  }
}
