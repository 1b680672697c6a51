/*
 * Wires the set-new-password section of the change-password dialog to a ViewHolderSet: the
 * constructor looks up the container and both password fields by id in the inflated layout, and
 * unbind clears them again.
 */
package eu.quatavan.model.profile.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class ChangePasswordDialog$ViewHolderSet_ViewBinding implements Unbinder { private ChangePasswordDialog.ViewHolderSet target;

  public ChangePasswordDialog$ViewHolderSet_ViewBinding(ChangePasswordDialog.ViewHolderSet target, View source) { this.target = target;

    target.parent = Utils.findRequiredViewAsType(source, R.id.set_container, "field 'parent'", LinearLayout.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.set_password, "field 'password'", EditText.class);
    target.password2 = Utils.findRequiredViewAsType(source, R.id.set_password2, "field 'password2'", EditText.class); }

  @Override public void unbind() { ChangePasswordDialog.ViewHolderSet target = this.target;
    // Nulling target before clearing the fields makes any second unbind call throw instead of
    // passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared."); this.target = null;

    target.parent = null;
    target.password = null;
    target.password2 = null; } }
