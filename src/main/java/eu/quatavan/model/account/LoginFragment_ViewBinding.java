/*
 * Assigns the eight required views of the login layout to LoginFragment's bound fields when
 * constructed, and nulls each of them again on unbind.
 */
package eu.quatavan.model.account;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.widget.LoginButton;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;

public class LoginFragment_ViewBinding implements Unbinder {
  private LoginFragment target;

  /**
   * Each lookup throws an exception that names the field if the id is missing from the layout or
   * the view has another type. Layout changes must therefore keep every id and view class listed
   * here.
   */
  public LoginFragment_ViewBinding(LoginFragment target, View source) {
    this.target = target;

    target.mCarnetContainer = Utils.findRequiredViewAsType(source, R.id.login_dialog_carnet_container, "field 'mCarnetContainer'", LinearLayout.class);
    target.mCarnetLogo = Utils.findRequiredViewAsType(source, R.id.login_dialog_carnet_logo, "field 'mCarnetLogo'", ImageView.class);
    target.mCarnetTitle = Utils.findRequiredViewAsType(source, R.id.login_dialog_carnet_title, "field 'mCarnetTitle'", TextView.class);
    target.mBtnForgotPassword = Utils.findRequiredViewAsType(source, R.id.login_dialog_forgot_password, "field 'mBtnForgotPassword'", TextView.class);
    target.mBtnFacebook = Utils.findRequiredViewAsType(source, R.id.login_dialog_btn_facebook, "field 'mBtnFacebook'", LoginButton.class);
    target.mOrSeparator = Utils.findRequiredViewAsType(source, R.id.login_dialog_or_separator, "field 'mOrSeparator'", TextView.class);
    target.mBtnRegister = Utils.findRequiredViewAsType(source, R.id.login_dialog_btn_register, "field 'mBtnRegister'", TextView.class);
    target.mBtnLogin = Utils.findRequiredViewAsType(source, R.id.login_dialog_btn_login, "field 'mBtnLogin'", OtoButton.class);
  }

  @Override
  public void unbind() {
    LoginFragment target = this.target;
    // The target is nulled before the fields are cleared, so the binding is single-use and a
    // second unbind throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCarnetContainer = null;
    target.mCarnetLogo = null;
    target.mCarnetTitle = null;
    target.mBtnForgotPassword = null;
    target.mBtnFacebook = null;
    target.mOrSeparator = null;
    target.mBtnRegister = null;
    target.mBtnLogin = null;
  }
}
