/*
 * Resolves each @BindView field of UserDetailsFragment from the fragment's inflated layout, and
 * each id must be present with the declared view type or construction fails. unbind nulls the
 * twelve fields again, so the fragment no longer points at its views. ButterKnife.bind in the
 * fragment's onCreateView creates this binding, and unbind works once per instance.
 */
package eu.quatavan.model.user;

import android.view.View;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.UrlImageView;

public class UserDetailsFragment_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind, so a repeated call can be detected.
   */
  private UserDetailsFragment target;

  public UserDetailsFragment_ViewBinding(UserDetailsFragment target, View source) {
    this.target = target;

    target.mParent = Utils.findRequiredViewAsType(source, R.id.user_details_parent, "field 'mParent'", RelativeLayout.class);
    target.mUserPhoto = Utils.findRequiredViewAsType(source, R.id.user_details_user_photo, "field 'mUserPhoto'", UrlImageView.class);
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.user_details_user_name, "field 'mUserName'", TextView.class);
    target.mUserAge = Utils.findRequiredViewAsType(source, R.id.user_details_user_age, "field 'mUserAge'", TextView.class);
    target.mAboutMe = Utils.findRequiredViewAsType(source, R.id.user_details_about_me, "field 'mAboutMe'", TextView.class);
    // A LinearLayout that the fragment shows or hides as a whole, depending on whether the user
    // has a rating.
    target.mRatingStartsContainer = Utils.findRequiredViewAsType(source, R.id.user_details_user_rating_container, "field 'mRatingStartsContainer'", LinearLayout.class);
    target.mRatingQuantity = Utils.findRequiredViewAsType(source, R.id.user_details_user_rating_quantity, "field 'mRatingQuantity'", TextView.class);
    target.mBtnMessage2 = Utils.findRequiredViewAsType(source, R.id.user_details_btn_send_message2, "field 'mBtnMessage2'", OtoButton.class);
    target.mVerifyEmail = Utils.findRequiredViewAsType(source, R.id.user_details_verify_email, "field 'mVerifyEmail'", IconTextView.class);
    target.mVerifyPhone = Utils.findRequiredViewAsType(source, R.id.user_details_verify_phone, "field 'mVerifyPhone'", IconTextView.class);
    target.mVerifyFacebook = Utils.findRequiredViewAsType(source, R.id.user_details_verify_facebook, "field 'mVerifyFacebook'", IconTextView.class);
    // The container that the comments adapter later fills; it must exist even in embed mode, where
    // it is only hidden.
    target.mCommentsList = Utils.findRequiredViewAsType(source, R.id.user_details_comments_list, "field 'mCommentsList'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    UserDetailsFragment target = this.target;
    // Throws if this binding has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is reset, so the fragment stops referencing the old view
    // tree.
    target.mParent = null;
    target.mUserPhoto = null;
    target.mUserName = null;
    target.mUserAge = null;
    target.mAboutMe = null;
    target.mRatingStartsContainer = null;
    target.mRatingQuantity = null;
    target.mBtnMessage2 = null;
    target.mVerifyEmail = null;
    target.mVerifyPhone = null;
    target.mVerifyFacebook = null;
    target.mCommentsList = null;
  }
}
