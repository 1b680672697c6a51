package eu.quatavan.model.rating;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the empty-list text of RatingListFragment. It uses the framework id android.R.id.empty, so
 * the layout must declare that id.
 */
public class RatingListFragment_ViewBinding implements Unbinder {
  private RatingListFragment target;

  public RatingListFragment_ViewBinding(RatingListFragment target, View source) {
    this.target = target;

    target.mEmptyView = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'mEmptyView'", TextView.class);
  }

  @Override
  public void unbind() {
    RatingListFragment target = this.target;
    // unbind may run only once. A second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmptyView = null;
  }
}
