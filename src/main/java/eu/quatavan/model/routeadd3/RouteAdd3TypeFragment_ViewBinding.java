/*
 * Binds the eight views of a RouteAdd3TypeFragment layout (captions, the type radio group, the
 * company-car container and switch, the description field and the next button) into the fragment's
 * fields, then clears them again. The constructor resolves each view id under the given source
 * view and assigns it, so the fields are usable as soon as the binder exists. unbind may run once;
 * it drops the target and nulls every bound field.
 */
package eu.quatavan.model.routeadd3;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;

public class RouteAdd3TypeFragment_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and unbind; null marks the binding as already released.
   */
  private RouteAdd3TypeFragment target;

  public RouteAdd3TypeFragment_ViewBinding(RouteAdd3TypeFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent under source or the view has another class; the
    // quoted text names the field in that error.
    target.mCaptionType = Utils.findRequiredViewAsType(source, R.id.caption_type, "field 'mCaptionType'", TextView.class);
    target.mTypeGroup = Utils.findRequiredViewAsType(source, R.id.type_option_group, "field 'mTypeGroup'", RadioGroup.class);
    target.mContainerCompanyCar = Utils.findRequiredViewAsType(source, R.id.container_company_car, "field 'mContainerCompanyCar'", RelativeLayout.class);
    target.mCaptionCompanyCar = Utils.findRequiredViewAsType(source, R.id.caption_company_car, "field 'mCaptionCompanyCar'", TextView.class);
    target.mCaptionCompanyCarHint = Utils.findRequiredViewAsType(source, R.id.caption_company_car_hint, "field 'mCaptionCompanyCarHint'", TextView.class);
    target.mCompanyCar = Utils.findRequiredViewAsType(source, R.id.switch_company_car, "field 'mCompanyCar'", SwitchCompat.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.edit_description, "field 'mDescription'", EditText.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", OtoButton.class);
  }

  @Override
  public void unbind() {
    RouteAdd3TypeFragment target = this.target;
    // A second unbind is rejected here rather than silently nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so this binder no longer refers to the fragment.
    this.target = null;

    // Nulling the view fields lets the old view hierarchy be collected while the fragment object
    // itself lives on.
    target.mCaptionType = null;
    target.mTypeGroup = null;
    target.mContainerCompanyCar = null;
    target.mCaptionCompanyCar = null;
    target.mCaptionCompanyCarHint = null;
    target.mCompanyCar = null;
    target.mDescription = null;
    target.mBtnNext = null;
  }
}
