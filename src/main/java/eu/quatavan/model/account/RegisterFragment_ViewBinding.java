/*
 * Looks up the registration screen's twelve views by resource id in a given root view and stores
 * each into a RegisterFragment field. These include the form inputs, the submit button, the
 * loader, the e-mail hint, the coordinator and the carnet block. RegisterFragment reads these
 * fields from onViewCreated onward. unbind nulls them all and can succeed only once per binding.
 */
package eu.quatavan.model.account;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;

public class RegisterFragment_ViewBinding implements Unbinder {
  /**
   * Fragment receiving the views. unbind sets it to null, and later unbind calls check it to
   * detect that the bindings are already gone.
   */
  private RegisterFragment target;

  /**
   * Every lookup is required, so a layout missing any of these ids, or holding a view of another
   * type, makes construction throw an exception naming the field in its description string.
   */
  public RegisterFragment_ViewBinding(RegisterFragment target, View source) {
    this.target = target;

    target.mLoader = Utils.findRequiredViewAsType(source, R.id.register_loader, "field 'mLoader'", FrameLayout.class);
    target.mTxtName = Utils.findRequiredViewAsType(source, R.id.register_edit_name, "field 'mTxtName'", EditText.class);
    target.mTxtSurname = Utils.findRequiredViewAsType(source, R.id.register_edit_surname, "field 'mTxtSurname'", EditText.class);
    target.mTxtEmail = Utils.findRequiredViewAsType(source, R.id.register_edit_email, "field 'mTxtEmail'", EditText.class);
    target.mTxtPassword = Utils.findRequiredViewAsType(source, R.id.register_edit_password, "field 'mTxtPassword'", EditText.class);
    target.mChkTerms = Utils.findRequiredViewAsType(source, R.id.register_chk_terms, "field 'mChkTerms'", CheckBox.class);
    target.mBtnSubmit = Utils.findRequiredViewAsType(source, R.id.register_btn_submit, "field 'mBtnSubmit'", OtoButton.class);
    target.mTxtEmailHint = Utils.findRequiredViewAsType(source, R.id.register_edit_email_hint, "field 'mTxtEmailHint'", TextView.class);
    target.mCoordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'mCoordinatorLayout'", CoordinatorLayout.class);
    target.mCarnetContainer = Utils.findRequiredViewAsType(source, R.id.register_carnet_container, "field 'mCarnetContainer'", LinearLayout.class);
    target.mCarnetLogo = Utils.findRequiredViewAsType(source, R.id.register_carnet_logo, "field 'mCarnetLogo'", ImageView.class);
    target.mCarnetTitle = Utils.findRequiredViewAsType(source, R.id.register_carnet_title, "field 'mCarnetTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    RegisterFragment target = this.target;
    // A repeated unbind stops here. Nulling target first ensures the fields are cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoader = null;
    target.mTxtName = null;
    target.mTxtSurname = null;
    target.mTxtEmail = null;
    target.mTxtPassword = null;
    target.mChkTerms = null;
    target.mBtnSubmit = null;
    target.mTxtEmailHint = null;
    target.mCoordinatorLayout = null;
    target.mCarnetContainer = null;
    target.mCarnetLogo = null;
    target.mCarnetTitle = null;
  }
}
