/*
 * Binds and unbinds the seven view fields of `MatchMeTypeFragment`. The constructor resolves each
 * one from the inflated layout by id and expected type. `unbind` resets them all to null, and a
 * repeated call throws.
 */
package eu.quatavan.model.matchme;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;

public class MatchMeTypeFragment_ViewBinding implements Unbinder {
  private MatchMeTypeFragment target;

  /**
   * Every view here is required: an id missing from the layout or a view of another class stops
   * binding, with the field name in the message. The type fragment ignores the returned binder, so
   * these fields are cleared only if something else calls `unbind`.
   */
  public MatchMeTypeFragment_ViewBinding(MatchMeTypeFragment target, View source) {
    this.target = target;

    target.mCaptionType = Utils.findRequiredViewAsType(source, R.id.caption_type, "field 'mCaptionType'", TextView.class);
    target.mTypeGroup = Utils.findRequiredViewAsType(source, R.id.type_option_group, "field 'mTypeGroup'", RadioGroup.class);
    target.mCaptionCompanyCar = Utils.findRequiredViewAsType(source, R.id.caption_company_car, "field 'mCaptionCompanyCar'", TextView.class);
    target.mCaptionCompanyCarHint = Utils.findRequiredViewAsType(source, R.id.caption_company_car_hint, "field 'mCaptionCompanyCarHint'", TextView.class);
    target.mCompanyCar = Utils.findRequiredViewAsType(source, R.id.switch_company_car, "field 'mCompanyCar'", SwitchCompat.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.edit_description, "field 'mDescription'", EditText.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", OtoButton.class);
  }

  @Override
  public void unbind() {
    MatchMeTypeFragment target = this.target;
    // The nulled `target` marks the binding as spent, so a second `unbind` throws instead of
    // clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCaptionType = null;
    target.mTypeGroup = null;
    target.mCaptionCompanyCar = null;
    target.mCaptionCompanyCarHint = null;
    target.mCompanyCar = null;
    target.mDescription = null;
    target.mBtnNext = null;
  }
}
