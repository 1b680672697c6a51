/*
 * Connects the receipt fragment's view fields to views found by id in its inflated layout and
 * later clears them. The constructor assigns every field that PaymentReceiptFragment marks with
 * @BindView, so the fragment can use them right after ButterKnife.bind returns. unbind() nulls the
 * same set of fields and drops its target reference, which makes a second call an error instead of
 * a repeat. Adding or renaming a bound field in the fragment means matching entries are needed in
 * both methods here.
 */
package eu.quatavan.model.payment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.UrlImageView;

public class PaymentReceiptFragment_ViewBinding implements Unbinder {
  private PaymentReceiptFragment target;

  public PaymentReceiptFragment_ViewBinding(PaymentReceiptFragment target, View source) {
    this.target = target;

    // Each lookup fails with an error quoting the given field text when the id is missing from the
    // layout or the view has another class.
    target.mCoordinator = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'mCoordinator'", CoordinatorLayout.class);
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scroll, "field 'mScrollView'", NestedScrollView.class);
    target.mUserPhoto = Utils.findRequiredViewAsType(source, R.id.user_photo, "field 'mUserPhoto'", UrlImageView.class);
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'mUserName'", IconTextView.class);
    target.mUserRole = Utils.findRequiredViewAsType(source, R.id.user_role, "field 'mUserRole'", IconTextView.class);
    target.mPrice = Utils.findRequiredViewAsType(source, R.id.price, "field 'mPrice'", IconTextView.class);
    target.mRelation = Utils.findRequiredViewAsType(source, R.id.relation, "field 'mRelation'", IconTextView.class);
    target.mTerm = Utils.findRequiredViewAsType(source, R.id.term, "field 'mTerm'", IconTextView.class);
    target.mRatingLoader = Utils.findRequiredViewAsType(source, R.id.rating_loader, "field 'mRatingLoader'", FrameLayout.class);
    target.mRatingContainer = Utils.findRequiredViewAsType(source, R.id.rating_container, "field 'mRatingContainer'", LinearLayout.class);
    target.mPrompt = Utils.findRequiredViewAsType(source, R.id.rating_prompt, "field 'mPrompt'", TextView.class);
    target.mStarsContainer = Utils.findRequiredViewAsType(source, R.id.rating_stars_container, "field 'mStarsContainer'", LinearLayout.class);
    // The stars are plain View fields, so they are only checked for presence, not for a type.
    target.mStar1 = Utils.findRequiredView(source, R.id.rating_star1, "field 'mStar1'");
    target.mStar2 = Utils.findRequiredView(source, R.id.rating_star2, "field 'mStar2'");
    target.mStar3 = Utils.findRequiredView(source, R.id.rating_star3, "field 'mStar3'");
    target.mStar4 = Utils.findRequiredView(source, R.id.rating_star4, "field 'mStar4'");
    target.mStar5 = Utils.findRequiredView(source, R.id.rating_star5, "field 'mStar5'");
    target.mComment = Utils.findRequiredViewAsType(source, R.id.rating_comment, "field 'mComment'", EditText.class);
    target.mBtnSave = Utils.findRequiredViewAsType(source, R.id.rating_btn_save, "field 'mBtnSave'", Button.class);
  }

  @Override
  public void unbind() {
    PaymentReceiptFragment target = this.target;
    // A repeated unbind() throws here instead of clearing an already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops this object's references to the fragment's views.
    target.mCoordinator = null;
    target.mScrollView = null;
    target.mUserPhoto = null;
    target.mUserName = null;
    target.mUserRole = null;
    target.mPrice = null;
    target.mRelation = null;
    target.mTerm = null;
    target.mRatingLoader = null;
    target.mRatingContainer = null;
    target.mPrompt = null;
    target.mStarsContainer = null;
    target.mStar1 = null;
    target.mStar2 = null;
    target.mStar3 = null;
    target.mStar4 = null;
    target.mStar5 = null;
    target.mComment = null;
    target.mBtnSave = null;
  }
}
