/*
 * Looks up each view of a rating comment row by resource id and stores it in the matching field of
 * the row holder, then clears those fields again on unbind. The binding keeps the holder only from
 * construction until the first unbind.
 */
package eu.quatavan.model.rating;

import android.view.View;
import android.widget.IconTextView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.UrlImageView;

public class RatingListFragment$CommentsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private RatingListFragment.CommentsAdapter.ViewHolder target;

  public RatingListFragment$CommentsAdapter$ViewHolder_ViewBinding(RatingListFragment.CommentsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup takes the field name only for its error message. A missing view or a view of the
    // wrong class makes construction fail with an exception naming that field.
    target.userPhoto = Utils.findRequiredViewAsType(source, R.id.comment_item_user_photo, "field 'userPhoto'", UrlImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.comment_item_title, "field 'title'", IconTextView.class);
    // The five star views are stored as plain View with no class check, because the adapter only
    // passes them to ViewHolder.fillRatingStar.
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
    RatingListFragment.CommentsAdapter.ViewHolder target = this.target;
    // A binding may be unbound once. The target is cleared before the fields, so a second call
    // finds it null and throws.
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
