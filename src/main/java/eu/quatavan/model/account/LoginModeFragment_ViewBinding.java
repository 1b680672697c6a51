/*
 * Assigns the four required views of the login-mode layout to LoginModeFragment's fields and nulls
 * them on unbind; LoginModeFragment keeps this binder and calls unbind from onDestroyView.
 */
package eu.quatavan.model.account;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class LoginModeFragment_ViewBinding implements Unbinder {
  private LoginModeFragment target;

  /**
   * Each lookup throws with the field name if the id is missing or the view is not of the expected
   * class.
   */
  public LoginModeFragment_ViewBinding(LoginModeFragment target, View source) {
    this.target = target;

    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.choose_login_carnet_progress, "field 'mProgressBar'", ProgressBar.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.choose_login_title, "field 'mTitle'", TextView.class);
    target.mRecycler = Utils.findRequiredViewAsType(source, R.id.choose_login_carnet_list, "field 'mRecycler'", RecyclerView.class);
    target.mPublicContainer = Utils.findRequiredViewAsType(source, R.id.choose_login_public_container, "field 'mPublicContainer'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    LoginModeFragment target = this.target;
    // The target is nulled first, so calling unbind a second time throws instead of clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressBar = null;
    target.mTitle = null;
    target.mRecycler = null;
    target.mPublicContainer = null;
  }
}
