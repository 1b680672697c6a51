/*
 * Looks up each profile home view in the inflated layout by resource id, checks its type and
 * stores it in the matching field of a ProfileHomeFragment, then clears all of those fields on
 * unbind. The constructor needs a view tree that holds every listed id, since each lookup is
 * required. unbind may run only once per binding, because it drops the held target on the first
 * call.
 */
package eu.quatavan.model.profile;

import android.view.View;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.AlertTextView;
import eu.quatavan.widget.UrlImageView;

/**
 * Holds the fragment only between construction and unbind; a null target marks the binding as
 * spent.
 */
public class ProfileHomeFragment_ViewBinding implements Unbinder {
  private ProfileHomeFragment target;

  /**
   * Each Utils.findRequiredViewAsType call throws an exception naming the field from its quoted
   * string when the id is missing or the view is not of the given class. A layout lacking, say,
   * profile_verify_fb_container stops binding at that call, so the fields after it stay
   * unassigned.
   */
  public ProfileHomeFragment_ViewBinding(ProfileHomeFragment target, View source) {
    this.target = target;

    target.mCoordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'mCoordinatorLayout'", CoordinatorLayout.class);
    target.mRatingLayout = Utils.findRequiredViewAsType(source, R.id.profile_userRating, "field 'mRatingLayout'", LinearLayout.class);
    target.mUserPhoto = Utils.findRequiredViewAsType(source, R.id.profile_photo, "field 'mUserPhoto'", UrlImageView.class);
    target.mUsername = Utils.findRequiredViewAsType(source, R.id.profile_userName, "field 'mUsername'", TextView.class);
    target.mUserPhotoStatus = Utils.findRequiredViewAsType(source, R.id.profile_photoStatus, "field 'mUserPhotoStatus'", AlertTextView.class);
    target.mUserPhotoPrompt = Utils.findRequiredViewAsType(source, R.id.profile_photoPrompt, "field 'mUserPhotoPrompt'", TextView.class);
    target.mBtnPhoneVerify = Utils.findRequiredViewAsType(source, R.id.profile_verify_phone_switch, "field 'mBtnPhoneVerify'", IconTextView.class);
    target.mBtnEmailVerify = Utils.findRequiredViewAsType(source, R.id.profile_verify_email_switch, "field 'mBtnEmailVerify'", IconTextView.class);
    target.mBtnFbConnect = Utils.findRequiredViewAsType(source, R.id.profile_verify_fb_switch, "field 'mBtnFbConnect'", IconTextView.class);
    target.mUser = Utils.findRequiredViewAsType(source, R.id.profile_user, "field 'mUser'", IconTextView.class);
    target.mVehicle = Utils.findRequiredViewAsType(source, R.id.profile_vehicle, "field 'mVehicle'", IconTextView.class);
    target.mCarnet = Utils.findRequiredViewAsType(source, R.id.profile_carnet, "field 'mCarnet'", IconTextView.class);
    target.mPassword = Utils.findRequiredViewAsType(source, R.id.profile_change_password, "field 'mPassword'", IconTextView.class);
    target.mLogout = Utils.findRequiredViewAsType(source, R.id.profile_logout, "field 'mLogout'", IconTextView.class);
    target.mVerifyPhone = Utils.findRequiredViewAsType(source, R.id.profile_verify_phone, "field 'mVerifyPhone'", TextView.class);
    target.mVerifyEmail = Utils.findRequiredViewAsType(source, R.id.profile_verify_email, "field 'mVerifyEmail'", TextView.class);
    target.mVerifyFb = Utils.findRequiredViewAsType(source, R.id.profile_verify_fb, "field 'mVerifyFb'", TextView.class);
    target.mVerifyFbContainer = Utils.findRequiredViewAsType(source, R.id.profile_verify_fb_container, "field 'mVerifyFbContainer'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    // The target is read into a local first so the field can be nulled before the views are
    // released; a second call finds null and throws.
    ProfileHomeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping every view reference lets the view tree be collected while the fragment instance
    // lives on; code that reads these fields after unbind sees null.
    target.mCoordinatorLayout = null;
    target.mRatingLayout = null;
    target.mUserPhoto = null;
    target.mUsername = null;
    target.mUserPhotoStatus = null;
    target.mUserPhotoPrompt = null;
    target.mBtnPhoneVerify = null;
    target.mBtnEmailVerify = null;
    target.mBtnFbConnect = null;
    target.mUser = null;
    target.mVehicle = null;
    target.mCarnet = null;
    target.mPassword = null;
    target.mLogout = null;
    target.mVerifyPhone = null;
    target.mVerifyEmail = null;
    target.mVerifyFb = null;
    target.mVerifyFbContainer = null;
  }
}
