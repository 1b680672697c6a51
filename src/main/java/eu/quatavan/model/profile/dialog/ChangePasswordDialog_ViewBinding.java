/*
 * Binds the dialog's loader overlay to mLoader from the inflated layout and clears it on unbind; a
 * second unbind throws because target is nulled first.
 */
package eu.quatavan.model.profile.dialog;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class ChangePasswordDialog_ViewBinding implements Unbinder { private ChangePasswordDialog target;

  public ChangePasswordDialog_ViewBinding(ChangePasswordDialog target, View source) { this.target = target;

    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class); }

  @Override public void unbind() { ChangePasswordDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared."); this.target = null;

    target.mLoader = null; } }
