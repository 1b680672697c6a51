/*
 * Binds the three views of the password-change screen onto the activity's fields by resource id,
 * and clears them again on unbind. A missing view or a view of the wrong type fails at bind time
 * rather than later.
 */
package eu.quatavan;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.widget.OtoButton;

public class PasswordChangeActivity_ViewBinding implements Unbinder {
  private PasswordChangeActivity target;

  public PasswordChangeActivity_ViewBinding(PasswordChangeActivity target) {
    // With only the activity given, its window's decor view is used as the root for the view
    // lookups.
    this(target, target.getWindow().getDecorView());
  }

  public PasswordChangeActivity_ViewBinding(PasswordChangeActivity target, View source) {
    this.target = target;

    target.mPassword = Utils.findRequiredViewAsType(source, R.id.password_change_password, "field 'mPassword'", EditText.class);
    target.mPassword2 = Utils.findRequiredViewAsType(source, R.id.password_change_password2, "field 'mPassword2'", EditText.class);
    target.mBtnSubmit = Utils.findRequiredViewAsType(source, R.id.password_change_submit, "field 'mBtnSubmit'", OtoButton.class);
  }

  @Override
  public void unbind() {
    PasswordChangeActivity target = this.target;
    // A second call to unbind() throws, because target has already been set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPassword = null;
    target.mPassword2 = null;
    target.mBtnSubmit = null;
  }
}
