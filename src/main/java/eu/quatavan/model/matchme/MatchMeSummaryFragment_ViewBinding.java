/*
 * Connects each annotated view field of `MatchMeSummaryFragment` to its view in the inflated
 * layout and later clears them. The constructor does the lookups; `unbind` nulls the same eight
 * fields and can run only once.
 */
package eu.quatavan.model.matchme;

import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.SpotsListView;

public class MatchMeSummaryFragment_ViewBinding implements Unbinder {
  private MatchMeSummaryFragment target;

  /**
   * Each lookup requires the id to exist with the stated type, and the quoted field name labels a
   * failure. `priceDivider` is kept as a plain `View`, so no cast is needed.
   */
  public MatchMeSummaryFragment_ViewBinding(MatchMeSummaryFragment target, View source) {
    this.target = target;

    target.spotsList = Utils.findRequiredViewAsType(source, R.id.spots_list, "field 'spotsList'", SpotsListView.class);
    target.term = Utils.findRequiredViewAsType(source, R.id.term, "field 'term'", IconTextView.class);
    target.role = Utils.findRequiredViewAsType(source, R.id.role, "field 'role'", IconTextView.class);
    target.price = Utils.findRequiredViewAsType(source, R.id.price, "field 'price'", IconTextView.class);
    target.priceContainer = Utils.findRequiredViewAsType(source, R.id.price_container, "field 'priceContainer'", ViewGroup.class);
    target.priceDivider = Utils.findRequiredView(source, R.id.price_divider, "field 'priceDivider'");
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", IconTextView.class);
    target.btnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'btnNext'", OtoButton.class);
  }

  @Override
  public void unbind() {
    MatchMeSummaryFragment target = this.target;
    // A second call finds `target` already null and throws, so the owner must unbind exactly once
    // per bind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.spotsList = null;
    target.term = null;
    target.role = null;
    target.price = null;
    target.priceContainer = null;
    target.priceDivider = null;
    target.description = null;
    target.btnNext = null;
  }
}
