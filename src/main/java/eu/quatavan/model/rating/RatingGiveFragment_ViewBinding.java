/*
 * Binds the rating form's views from the inflated layout onto RatingGiveFragment's fields by id
 * and nulls them all on unbind. The constructor runs inside ButterKnife.bind in onCreateView, so
 * every field is set before onViewCreated uses them.
 */
package eu.quatavan.model.rating;

import android.view.View;
import android.widget.EditText;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.UrlImageView;

public class RatingGiveFragment_ViewBinding implements Unbinder { private RatingGiveFragment target;

  public RatingGiveFragment_ViewBinding(RatingGiveFragment target, View source) { this.target = target;

    target.mUserPhoto = Utils.findRequiredViewAsType(source, R.id.comment_user_photo, "field 'mUserPhoto'", UrlImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.comment_title, "field 'mTitle'", IconTextView.class);
    target.mRoleCaption = Utils.findRequiredViewAsType(source, R.id.comment_role_caption, "field 'mRoleCaption'", TextView.class);
    target.mRoleRadioGroup = Utils.findRequiredViewAsType(source, R.id.comment_role_radio_group, "field 'mRoleRadioGroup'", RadioGroup.class);
    target.mStarsContainer = Utils.findRequiredViewAsType(source, R.id.comment_stars_container, "field 'mStarsContainer'", LinearLayout.class);
    target.mStarsCaption = Utils.findRequiredViewAsType(source, R.id.comment_stars_caption, "field 'mStarsCaption'", TextView.class);
    // The five stars are bound as plain View with findRequiredView, since the fragment only sets
    // click listeners on them and reads their ids.
    target.mStar1 = Utils.findRequiredView(source, R.id.comment_star1, "field 'mStar1'");
    target.mStar2 = Utils.findRequiredView(source, R.id.comment_star2, "field 'mStar2'");
    target.mStar3 = Utils.findRequiredView(source, R.id.comment_star3, "field 'mStar3'");
    target.mStar4 = Utils.findRequiredView(source, R.id.comment_star4, "field 'mStar4'");
    target.mStar5 = Utils.findRequiredView(source, R.id.comment_star5, "field 'mStar5'");
    target.mComment = Utils.findRequiredViewAsType(source, R.id.comment_comment, "field 'mComment'", EditText.class);
    // Any id missing from the layout or bound to a view of the wrong type makes
    // findRequiredViewAsType throw, so the layout and these types must stay in step.
    target.mBtnSave = Utils.findRequiredViewAsType(source, R.id.comment_btn_save, "field 'mBtnSave'", OtoButton.class); }

  @Override public void unbind() { RatingGiveFragment target = this.target;
    // Nulling target first makes a second unbind throw instead of repeating the clearing.
    if (target == null) throw new IllegalStateException("Bindings already cleared."); this.target = null;

    // Clearing each reference stops the fragment from holding views after unbind.
    target.mUserPhoto = null;
    target.mTitle = null;
    target.mRoleCaption = null;
    target.mRoleRadioGroup = null;
    target.mStarsContainer = null;
    target.mStarsCaption = null;
    target.mStar1 = null;
    target.mStar2 = null;
    target.mStar3 = null;
    target.mStar4 = null;
    target.mStar5 = null;
    target.mComment = null;
    target.mBtnSave = null; } }
