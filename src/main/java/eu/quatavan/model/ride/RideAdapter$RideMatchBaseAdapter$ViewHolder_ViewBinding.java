/*
 * Wires up the views of the match row holder that both the suggestion and reservation adapters
 * use. The constructor finds each required view in the row by id, casts it where a type is given
 * and stores it in the holder. unbind nulls the same eight fields so the holder stops referring to
 * the row's views. ButterKnife.bind in the holder's constructor locates this class by name, and
 * unbind works only once.
 */
package eu.quatavan.model.ride;

import android.view.View;
import android.widget.IconTextView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.UrlImageView;

public class RideAdapter$RideMatchBaseAdapter$ViewHolder_ViewBinding implements Unbinder {
  private RideAdapter.RideMatchBaseAdapter.ViewHolder target;

  public RideAdapter$RideMatchBaseAdapter$ViewHolder_ViewBinding(
      RideAdapter.RideMatchBaseAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view has a different type, naming the quoted
    // field in the message.
    target.userPhoto = Utils.findRequiredViewAsType(source, R.id.user_photo, "field 'userPhoto'", UrlImageView.class);
    target.userName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'userName'", TextView.class);
    target.userAddress = Utils.findRequiredViewAsType(source, R.id.user_address, "field 'userAddress'", IconTextView.class);
    target.userInfo = Utils.findRequiredViewAsType(source, R.id.user_info, "field 'userInfo'", IconTextView.class);
    target.price = Utils.findRequiredViewAsType(source, R.id.price, "field 'price'", IconTextView.class);
    target.reservationStatus = Utils.findRequiredViewAsType(source, R.id.reservation_status, "field 'reservationStatus'", TextView.class);
    // The two role views are stored as plain View, so no type check applies.
    target.roleBckgnd = Utils.findRequiredView(source, R.id.role_bckgnd, "field 'roleBckgnd'");
    target.roleIcon = Utils.findRequiredView(source, R.id.role_icon, "field 'roleIcon'");
  }

  @Override
  public void unbind() {
    RideAdapter.RideMatchBaseAdapter.ViewHolder target = this.target;
    // The target is dropped first, so any later unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userPhoto = null;
    target.userName = null;
    target.userAddress = null;
    target.userInfo = null;
    target.price = null;
    target.reservationStatus = null;
    target.roleBckgnd = null;
    target.roleIcon = null;
  }
}
