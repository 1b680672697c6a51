/*
 * Wires up the user row holder's views. The constructor looks up each id in the inflated row,
 * checks the type where one is given and stores the view in the holder. unbind nulls the same six
 * fields and can succeed only once. ButterKnife.bind in the holder's constructor finds this class
 * by name and calls its constructor.
 */
package eu.quatavan.model.ride;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.UrlImageView;

public class RideAdapter$RideUserAdapter$ViewHolder_ViewBinding implements Unbinder {
  private RideAdapter.RideUserAdapter.ViewHolder target;

  public RideAdapter$RideUserAdapter$ViewHolder_ViewBinding(RideAdapter.RideUserAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.userPhoto = Utils.findRequiredViewAsType(source, R.id.user_photo, "field 'userPhoto'", UrlImageView.class);
    target.userName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'userName'", TextView.class);
    // userAddress is cast to a plain TextView here, unlike the IconTextView used by the other
    // rows.
    target.userAddress = Utils.findRequiredViewAsType(source, R.id.user_address, "field 'userAddress'", TextView.class);
    target.btnMore = Utils.findRequiredViewAsType(source, R.id.user_btn_more, "field 'btnMore'", ImageView.class);
    target.roleBckgnd = Utils.findRequiredView(source, R.id.role_bckgnd, "field 'roleBckgnd'");
    target.roleIcon = Utils.findRequiredView(source, R.id.role_icon, "field 'roleIcon'");
  }

  @Override
  public void unbind() {
    RideAdapter.RideUserAdapter.ViewHolder target = this.target;
    // The target is cleared before the fields, so a repeated unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userPhoto = null;
    target.userName = null;
    target.userAddress = null;
    target.btnMore = null;
    target.roleBckgnd = null;
    target.roleIcon = null;
  }
}
