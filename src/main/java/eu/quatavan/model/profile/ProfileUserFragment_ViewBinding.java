/*
 * Binds the nine views of the profile user form into a ProfileUserFragment by resource id and
 * type, and clears those fields again on unbind.
 */
package eu.quatavan.model.profile;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.IntlPhoneInput;
import eu.quatavan.widget.OtoButton;

public class ProfileUserFragment_ViewBinding implements Unbinder {
  private ProfileUserFragment target;

  /**
   * Every lookup is required, so the layout must contain all nine ids with matching view classes,
   * or construction throws with the field name from the quoted string. mFullPhone is bound as the
   * composite IntlPhoneInput, not its inner edit text.
   */
  public ProfileUserFragment_ViewBinding(ProfileUserFragment target, View source) {
    this.target = target;

    target.mName = Utils.findRequiredViewAsType(source, R.id.profile_user_name, "field 'mName'", EditText.class);
    target.mSurname = Utils.findRequiredViewAsType(source, R.id.profile_user_surname, "field 'mSurname'", EditText.class);
    target.mEmail = Utils.findRequiredViewAsType(source, R.id.profile_user_email, "field 'mEmail'", EditText.class);
    target.mAbout = Utils.findRequiredViewAsType(source, R.id.profile_user_about_me, "field 'mAbout'", EditText.class);
    target.mFullPhone = Utils.findRequiredViewAsType(source, R.id.profile_user_full_phone, "field 'mFullPhone'", IntlPhoneInput.class);
    target.mLogin = Utils.findRequiredViewAsType(source, R.id.profile_user_login, "field 'mLogin'", EditText.class);
    target.mDisplayName = Utils.findRequiredViewAsType(source, R.id.profile_user_displayName, "field 'mDisplayName'", Spinner.class);
    target.mBornYear = Utils.findRequiredViewAsType(source, R.id.profile_user_bornyear, "field 'mBornYear'", Spinner.class);
    target.mBtnSave = Utils.findRequiredViewAsType(source, R.id.profile_user_btn_save, "field 'mBtnSave'", OtoButton.class);
  }

  @Override
  public void unbind() {
    ProfileUserFragment target = this.target;
    // Unbinding twice throws, since the first call has already cleared the held target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the fragment's form fields are null, so any watcher or callback that still
    // reaches them reads null.
    target.mName = null;
    target.mSurname = null;
    target.mEmail = null;
    target.mAbout = null;
    target.mFullPhone = null;
    target.mLogin = null;
    target.mDisplayName = null;
    target.mBornYear = null;
    target.mBtnSave = null;
  }
}
