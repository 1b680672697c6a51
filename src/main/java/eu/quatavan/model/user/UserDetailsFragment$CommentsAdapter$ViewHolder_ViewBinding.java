/*
 * Looks up each view of one comment row by resource id and stores it in a
 * CommentsAdapter.ViewHolder field, then nulls those fields on unbind. All lookups happen in the
 * constructor, so a row layout that lacks one of the ids, or holds a view of the wrong type there,
 * fails at construction rather than later while a comment is bound. Each instance can be unbound
 * only once.
 */
package eu.quatavan.model.user;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.UrlImageView;

public class UserDetailsFragment$CommentsAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Kept only so unbind can reach the holder; set to null by unbind, which marks this binding as
   * cleared.
   */
  private UserDetailsFragment.CommentsAdapter.ViewHolder target;

  public UserDetailsFragment$CommentsAdapter$ViewHolder_ViewBinding(UserDetailsFragment.CommentsAdapter.ViewHolder target, View source) {
    this.target = target;

    target.userPhoto = Utils.findRequiredViewAsType(source, R.id.comment_item_user_photo, "field 'userPhoto'", UrlImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.comment_item_title, "field 'title'", TextView.class);
    // The five star views are fetched as plain View with no type check, because the adapter only
    // passes them to ViewHelper.fillRatingStar.
    target.ratingStar1 = Utils.findRequiredView(source, R.id.comment_item_ratingStar1, "field 'ratingStar1'");
    target.ratingStar2 = Utils.findRequiredView(source, R.id.comment_item_ratingStar2, "field 'ratingStar2'");
    target.ratingStar3 = Utils.findRequiredView(source, R.id.comment_item_ratingStar3, "field 'ratingStar3'");
    target.ratingStar4 = Utils.findRequiredView(source, R.id.comment_item_ratingStar4, "field 'ratingStar4'");
    target.ratingStar5 = Utils.findRequiredView(source, R.id.comment_item_ratingStar5, "field 'ratingStar5'");
    target.date = Utils.findRequiredViewAsType(source, R.id.comment_item_date, "field 'date'", TextView.class);
    target.body = Utils.findRequiredViewAsType(source, R.id.comment_item_body, "field 'body'", TextView.class);
  }

  @Override
  public void unbind() {
    UserDetailsFragment.CommentsAdapter.ViewHolder target = this.target;
    // A second unbind throws here, because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userPhoto = null;
    target.title = null;
    target.ratingStar1 = null;
    target.ratingStar2 = null;
    target.ratingStar3 = null;
    target.ratingStar4 = null;
    target.ratingStar5 = null;
    target.date = null;
    target.body = null;
  }
}
