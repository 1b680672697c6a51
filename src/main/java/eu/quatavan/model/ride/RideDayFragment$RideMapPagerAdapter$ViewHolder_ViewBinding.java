/*
 * Binds the map-pager card's child views to the fields of a
 * RideDayFragment.RideMapPagerAdapter.ViewHolder, and clears them again on unbind. The constructor
 * does every lookup at once against the inflated card. unbind can succeed only once, because it
 * drops its own target reference before it clears the fields.
 */
package eu.quatavan.model.ride;

import android.view.View;
import android.widget.IconTextView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.joanzapata.iconify.widget.IconButton;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.UrlImageView;

public class RideDayFragment$RideMapPagerAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Kept only so that unbind can clear the same holder; it is null once unbind has run.
   */
  private RideDayFragment.RideMapPagerAdapter.ViewHolder target;

  public RideDayFragment$RideMapPagerAdapter$ViewHolder_ViewBinding(RideDayFragment.RideMapPagerAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Required lookups fail when the id is absent from source, and the quoted field name goes into
    // the error message; the typed variants also cast the view to the given class.
    target.userPhoto = Utils.findRequiredViewAsType(source, R.id.user_photo, "field 'userPhoto'", UrlImageView.class);
    // roleBckgnd and roleIcon are looked up as plain View, so no cast is applied to them.
    target.roleBckgnd = Utils.findRequiredView(source, R.id.role_bckgnd, "field 'roleBckgnd'");
    target.roleIcon = Utils.findRequiredView(source, R.id.role_icon, "field 'roleIcon'");
    target.userName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'userName'", TextView.class);
    target.userInfo = Utils.findRequiredViewAsType(source, R.id.user_info, "field 'userInfo'", IconTextView.class);
    target.btnCall = Utils.findRequiredViewAsType(source, R.id.btn_call, "field 'btnCall'", IconButton.class);
    target.btnMessage = Utils.findRequiredViewAsType(source, R.id.btn_message, "field 'btnMessage'", IconButton.class);
    target.carInfo = Utils.findRequiredViewAsType(source, R.id.car_info, "field 'carInfo'", IconTextView.class);
    target.btnDirections = Utils.findRequiredViewAsType(source, R.id.btn_directions, "field 'btnDirections'", OtoButton.class);
  }

  @Override
  public void unbind() {
    RideDayFragment.RideMapPagerAdapter.ViewHolder target = this.target;
    // A second unbind call ends here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userPhoto = null;
    target.roleBckgnd = null;
    target.roleIcon = null;
    target.userName = null;
    target.userInfo = null;
    target.btnCall = null;
    target.btnMessage = null;
    target.carInfo = null;
    target.btnDirections = null;
  }
}
