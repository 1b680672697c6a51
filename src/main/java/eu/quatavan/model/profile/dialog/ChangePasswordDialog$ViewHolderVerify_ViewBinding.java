/*
 * Wires the verify-current-password section of the change-password dialog to a ViewHolderVerify,
 * looking up its container and single password field by id and clearing both on unbind.
 */
package eu.quatavan.model.profile.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class ChangePasswordDialog$ViewHolderVerify_ViewBinding implements Unbinder { private ChangePasswordDialog.ViewHolderVerify target;

  public ChangePasswordDialog$ViewHolderVerify_ViewBinding(ChangePasswordDialog.ViewHolderVerify target, View source) { this.target = target;

    target.parent = Utils.findRequiredViewAsType(source, R.id.verify_container, "field 'parent'", LinearLayout.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.verify_password, "field 'password'", EditText.class); }

  @Override public void unbind() { ChangePasswordDialog.ViewHolderVerify target = this.target;
    // Once target is null a repeat unbind throws, so the binding can be released only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared."); this.target = null;

    target.parent = null;
    target.password = null; } }
