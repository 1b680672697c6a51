/*
 * Fills a ViewHolder's relation and statusProposal fields from the item view by id at
 * construction, and nulls them in unbind. Unbind works once: the target reference is dropped
 * first, so calling it again throws IllegalStateException.
 */
package eu.quatavan.model.route;

import android.view.View;
import android.widget.IconTextView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class UpcomingTripItem$ViewHolder_ViewBinding implements Unbinder {
  private UpcomingTripItem.ViewHolder target;

  public UpcomingTripItem$ViewHolder_ViewBinding(UpcomingTripItem.ViewHolder target, View source) {
    this.target = target;

    target.relation = Utils.findRequiredViewAsType(source, R.id.upcoming_relation, "field 'relation'", TextView.class);
    target.statusProposal = Utils.findRequiredViewAsType(source, R.id.upcoming_status_proposal, "field 'statusProposal'", IconTextView.class);
  }

  @Override
  public void unbind() {
    UpcomingTripItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Dropping the reference before clearing the fields makes any later unbind hit the null check
    // above.
    this.target = null;

    target.relation = null;
    target.statusProposal = null;
  }
}
