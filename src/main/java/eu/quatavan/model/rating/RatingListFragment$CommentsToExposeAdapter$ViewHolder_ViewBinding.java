/*
 * Binds the views of a row for a rating still to be given (photo, title, button and body) into its
 * holder by resource id, and nulls them on unbind. Construction fails if any of the four views is
 * missing or has the wrong class.
 */
package eu.quatavan.model.rating;

import android.view.View;
import android.widget.Button;
import android.widget.IconTextView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.UrlImageView;

public class RatingListFragment$CommentsToExposeAdapter$ViewHolder_ViewBinding implements Unbinder {
  private RatingListFragment.CommentsToExposeAdapter.ViewHolder target;

  public RatingListFragment$CommentsToExposeAdapter$ViewHolder_ViewBinding(RatingListFragment.CommentsToExposeAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.userPhoto = Utils.findRequiredViewAsType(source, R.id.comment_item_user_photo, "field 'userPhoto'", UrlImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.comment_item_title, "field 'title'", IconTextView.class);
    // The button is checked as a Button because the adapter sets its tag and click listener.
    target.btnExpose = Utils.findRequiredViewAsType(source, R.id.comment_btn_expose, "field 'btnExpose'", Button.class);
    target.body = Utils.findRequiredViewAsType(source, R.id.comment_item_body, "field 'body'", TextView.class);
  }

  @Override
  public void unbind() {
    RatingListFragment.CommentsToExposeAdapter.ViewHolder target = this.target;
    // Unbinding twice throws, because the first call has already nulled the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userPhoto = null;
    target.title = null;
    target.btnExpose = null;
    target.body = null;
  }
}
