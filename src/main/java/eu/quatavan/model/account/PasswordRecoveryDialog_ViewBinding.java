/*
 * Binds the dialog's email field and loader from the inflated view into the dialog's fields, and
 * clears them in unbind. The constructor fails at once if either id is missing or has another view
 * type, since it uses findRequiredViewAsType. unbind may run only once; a second call throws
 * because target is already cleared.
 */
package eu.quatavan.model.account;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class PasswordRecoveryDialog_ViewBinding implements Unbinder {
  private PasswordRecoveryDialog target;

  @UiThread
  public PasswordRecoveryDialog_ViewBinding(PasswordRecoveryDialog target, View source) {
    this.target = target;

    target.mEmail = Utils.findRequiredViewAsType(source, R.id.password_recovery_email, "field 'mEmail'", EditText.class);
    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PasswordRecoveryDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmail = null;
    target.mLoader = null;
  }
}
