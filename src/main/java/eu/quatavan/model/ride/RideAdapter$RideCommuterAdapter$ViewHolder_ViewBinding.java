/*
 * Wires up the views of a commuter row holder. The constructor looks up each required view in the
 * inflated row by id, casting it where a type is given, and stores it in the holder's matching
 * field. unbind then sets those same fields back to null. ButterKnife.bind in the holder's
 * constructor finds this class by name and calls the constructor, and unbind may run only once per
 * instance.
 */
package eu.quatavan.model.ride;

import android.view.View;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.UrlImageView;

public class RideAdapter$RideCommuterAdapter$ViewHolder_ViewBinding implements Unbinder {
  private RideAdapter.RideCommuterAdapter.ViewHolder target;

  public RideAdapter$RideCommuterAdapter$ViewHolder_ViewBinding(
      RideAdapter.RideCommuterAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the layout or the view has another type. The
    // quoted field name is used in that error message.
    target.userPhoto = Utils.findRequiredViewAsType(source, R.id.user_photo, "field 'userPhoto'", UrlImageView.class);
    target.userName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'userName'", TextView.class);
    target.userTerm = Utils.findRequiredViewAsType(source, R.id.user_term, "field 'userTerm'", IconTextView.class);
    target.userAddress = Utils.findRequiredViewAsType(source, R.id.user_address, "field 'userAddress'", IconTextView.class);
    target.btnMore = Utils.findRequiredViewAsType(source, R.id.user_btn_more, "field 'btnMore'", ImageView.class);
    // These two stay plain View, so no type is checked for them.
    target.roleBckgnd = Utils.findRequiredView(source, R.id.role_bckgnd, "field 'roleBckgnd'");
    target.roleIcon = Utils.findRequiredView(source, R.id.role_icon, "field 'roleIcon'");
    target.reservationStatus = Utils.findRequiredViewAsType(source, R.id.reservation_status, "field 'reservationStatus'", TextView.class);
  }

  @Override
  public void unbind() {
    RideAdapter.RideCommuterAdapter.ViewHolder target = this.target;
    // target is cleared before the fields, so a second call reaches this check and throws instead
    // of touching the holder again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userPhoto = null;
    target.userName = null;
    target.userTerm = null;
    target.userAddress = null;
    target.btnMore = null;
    target.roleBckgnd = null;
    target.roleIcon = null;
    target.reservationStatus = null;
  }
}
