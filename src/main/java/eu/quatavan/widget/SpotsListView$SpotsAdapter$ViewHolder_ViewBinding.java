/*
 * Butter Knife binding for SpotsAdapter.ViewHolder: the constructor finds the icon, address and
 * time views in the row and stores them in the holder's fields, and unbind() nulls them again.
 */
package eu.quatavan.widget;

import android.view.View;
import android.widget.IconTextView;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class SpotsListView$SpotsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SpotsListView.SpotsAdapter.ViewHolder target;

  public SpotsListView$SpotsAdapter$ViewHolder_ViewBinding(SpotsListView.SpotsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Fails if a view is missing or has another type; the quoted field name goes into the error
    // message.
    target.mIcon = Utils.findRequiredViewAsType(source, R.id.route_spot_icon, "field 'mIcon'", ImageView.class);
    target.mAddress = Utils.findRequiredViewAsType(source, R.id.route_spot_relation, "field 'mAddress'", IconTextView.class);
    target.mTime = Utils.findRequiredViewAsType(source, R.id.route_spot_time, "field 'mTime'", IconTextView.class);
  }

  @Override
  public void unbind() {
    SpotsListView.SpotsAdapter.ViewHolder target = this.target;
    // target is cleared below, so a second unbind() throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIcon = null;
    target.mAddress = null;
    target.mTime = null;
  }
}
