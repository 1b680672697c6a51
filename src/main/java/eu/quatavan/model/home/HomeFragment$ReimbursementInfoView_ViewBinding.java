/*
 * Binds the twelve view fields of HomeFragment.ReimbursementInfoView to views found by id under a
 * source view, and clears them again on unbind. Each lookup goes through
 * Utils.findRequiredViewAsType, which fails when the id is absent or the view is not of the given
 * class; the quoted field name identifies the field in that failure. unbind can run only once,
 * because it drops the target before nulling the fields.
 */
package eu.quatavan.model.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class HomeFragment$ReimbursementInfoView_ViewBinding implements Unbinder {
  private HomeFragment.ReimbursementInfoView target;

  public HomeFragment$ReimbursementInfoView_ViewBinding(HomeFragment.ReimbursementInfoView target) {
    // Uses the target itself as the root that is searched for every id.
    this(target, target);
  }

  public HomeFragment$ReimbursementInfoView_ViewBinding(HomeFragment.ReimbursementInfoView target,
      View source) {
    // Kept so that unbind can reach the same target later.
    this.target = target;

    target.pricingContainer = Utils.findRequiredViewAsType(source, R.id.pricing_info_container, "field 'pricingContainer'", RelativeLayout.class);
    target.pricingTitle = Utils.findRequiredViewAsType(source, R.id.pricing_title, "field 'pricingTitle'", TextView.class);
    target.driveTitle = Utils.findRequiredViewAsType(source, R.id.drive_title, "field 'driveTitle'", TextView.class);
    target.drive1 = Utils.findRequiredViewAsType(source, R.id.drive_1, "field 'drive1'", TextView.class);
    target.drive2 = Utils.findRequiredViewAsType(source, R.id.drive_2, "field 'drive2'", TextView.class);
    target.driveContainer = Utils.findRequiredViewAsType(source, R.id.drive_container, "field 'driveContainer'", RelativeLayout.class);
    target.ride1 = Utils.findRequiredViewAsType(source, R.id.ride_1, "field 'ride1'", TextView.class);
    target.rideTitle = Utils.findRequiredViewAsType(source, R.id.ride_title, "field 'rideTitle'", TextView.class);
    target.rideContainer = Utils.findRequiredViewAsType(source, R.id.ride_container, "field 'rideContainer'", RelativeLayout.class);
    target.carnetInfoContainer = Utils.findRequiredViewAsType(source, R.id.carnet_info_container, "field 'carnetInfoContainer'", LinearLayout.class);
    target.carnetLogo = Utils.findRequiredViewAsType(source, R.id.carnet_info_logo, "field 'carnetLogo'", ImageView.class);
    target.carnetText = Utils.findRequiredViewAsType(source, R.id.carnet_info_text, "field 'carnetText'", TextView.class);
  }

  @Override
  public void unbind() {
    HomeFragment.ReimbursementInfoView target = this.target;
    // A second unbind finds the reference already null and throws here, before any field is
    // touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling releases the target's references to the bound views.
    target.pricingContainer = null;
    target.pricingTitle = null;
    target.driveTitle = null;
    target.drive1 = null;
    target.drive2 = null;
    target.driveContainer = null;
    target.ride1 = null;
    target.rideTitle = null;
    target.rideContainer = null;
    target.carnetInfoContainer = null;
    target.carnetLogo = null;
    target.carnetText = null;
  }
}
