/*
 * Binds the two action buttons and the four location status views onto the activity's fields.
 * unbind() sets all of them back to null. Each lookup is required, so a missing id or a view of
 * another type fails as soon as binding starts, not on first use.
 */
package eu.quatavan;

import android.view.View;
import android.widget.IconTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.widget.OtoButton;

public class RequestLocationPrivilegeActivity_ViewBinding implements Unbinder {
  private RequestLocationPrivilegeActivity target;

  public RequestLocationPrivilegeActivity_ViewBinding(RequestLocationPrivilegeActivity target) {
    // The decor view is the root for all six lookups. Every id must therefore be present somewhere
    // in the activity's window.
    this(target, target.getWindow().getDecorView());
  }

  public RequestLocationPrivilegeActivity_ViewBinding(RequestLocationPrivilegeActivity target, View source) {
    this.target = target;

    // The field names in quotes appear only in the error raised when a view is missing or has the
    // wrong type.
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'btnCancel'", OtoButton.class);
    target.btnAccept = Utils.findRequiredViewAsType(source, R.id.btn_accept, "field 'btnAccept'", OtoButton.class);
    target.mLocationPrivilege = Utils.findRequiredViewAsType(source, R.id.need_location_privilege_text, "field 'mLocationPrivilege'", IconTextView.class);
    target.mLocationPrivilegeBtn = Utils.findRequiredViewAsType(source, R.id.need_location_privilege_btn, "field 'mLocationPrivilegeBtn'", IconTextView.class);
    target.mLocationService = Utils.findRequiredViewAsType(source, R.id.need_location_service_text, "field 'mLocationService'", IconTextView.class);
    target.mLocationServiceBtn = Utils.findRequiredViewAsType(source, R.id.need_location_service_btn, "field 'mLocationServiceBtn'", IconTextView.class);
  }

  @Override
  public void unbind() {
    RequestLocationPrivilegeActivity target = this.target;
    // Calling unbind() a second time throws, because the target is set to null on the first call.
    // The cleared fields then hold no references to the views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnCancel = null;
    target.btnAccept = null;
    target.mLocationPrivilege = null;
    target.mLocationPrivilegeBtn = null;
    target.mLocationService = null;
    target.mLocationServiceBtn = null;
  }
}
