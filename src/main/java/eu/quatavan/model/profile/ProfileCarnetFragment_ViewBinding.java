/*
 * Connects ProfileCarnetFragment's two edit fields, two text views and save button to a layout.
 * Each view is found by id in source and cast to its field's type; a missing view or a wrong type
 * fails with the field's description in the message. unbind nulls the same fields and drops the
 * target.
 */
package eu.quatavan.model.profile;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;

public class ProfileCarnetFragment_ViewBinding implements Unbinder {
  private ProfileCarnetFragment target;

  public ProfileCarnetFragment_ViewBinding(ProfileCarnetFragment target, View source) {
    this.target = target;

    target.mCarnetDepartment = Utils.findRequiredViewAsType(source, R.id.profile_user_carnet_department, "field 'mCarnetDepartment'", EditText.class);
    target.mCarnetPosition = Utils.findRequiredViewAsType(source, R.id.profile_user_carnet_position, "field 'mCarnetPosition'", EditText.class);
    target.mInfoMessage = Utils.findRequiredViewAsType(source, R.id.profile_info_message, "field 'mInfoMessage'", TextView.class);
    target.mCarnetTitle = Utils.findRequiredViewAsType(source, R.id.profile_user_carnet_title, "field 'mCarnetTitle'", TextView.class);
    target.mBtnSave = Utils.findRequiredViewAsType(source, R.id.profile_user_btn_save, "field 'mBtnSave'", OtoButton.class);
  }

  @Override
  public void unbind() {
    ProfileCarnetFragment target = this.target;
    // A second unbind finds the target already null and throws, so the bindings can be released
    // only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCarnetDepartment = null;
    target.mCarnetPosition = null;
    target.mInfoMessage = null;
    target.mCarnetTitle = null;
    target.mBtnSave = null;
  }
}
