/*
 * Binds RatingStarsFragment's three view fields. The constructor looks up each required view by id
 * in the source view and assigns it to the fragment. unbind clears those fields and the stored
 * target, so a second unbind fails.
 */
package eu.quatavan.model.user;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class RatingStarsFragment_ViewBinding implements Unbinder {
  private RatingStarsFragment target;

  public RatingStarsFragment_ViewBinding(RatingStarsFragment target, View source) {
    this.target = target;

    // The quoted field name is used in the error raised when the view is missing or of another
    // type.
    target.mParent = Utils.findRequiredViewAsType(source, R.id.rating_root, "field 'mParent'", RelativeLayout.class);
    target.mStarsContainer = Utils.findRequiredViewAsType(source, R.id.rating_container, "field 'mStarsContainer'", LinearLayout.class);
    target.mRatingQuantity = Utils.findRequiredViewAsType(source, R.id.rating_quantity, "field 'mRatingQuantity'", TextView.class);
  }

  @Override
  public void unbind() {
    RatingStarsFragment target = this.target;
    // The target is null only after an earlier unbind, so a second call throws instead of clearing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mParent = null;
    target.mStarsContainer = null;
    target.mRatingQuantity = null;
  }
}
