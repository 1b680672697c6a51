/*
 * Binds the logo, caption and arrow views of a carnet list row into its view holder, and nulls
 * them on unbind; a second unbind throws, because the target has already been cleared.
 */
package eu.quatavan.model.account;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class LoginModeFragment$CarnetListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private LoginModeFragment.CarnetListAdapter.ViewHolder target;

  public LoginModeFragment$CarnetListAdapter$ViewHolder_ViewBinding(LoginModeFragment.CarnetListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the row layout lacks the id or the view has another type.
    target.logo = Utils.findRequiredViewAsType(source, R.id.carnet_logo, "field 'logo'", ImageView.class);
    target.caption = Utils.findRequiredViewAsType(source, R.id.carnet_caption, "field 'caption'", TextView.class);
    target.arrow = Utils.findRequiredViewAsType(source, R.id.carnet_arrow, "field 'arrow'", ImageView.class);
  }

  @Override
  public void unbind() {
    LoginModeFragment.CarnetListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.logo = null;
    target.caption = null;
    target.arrow = null;
  }
}
