/*
 * Binds and releases the view fields of MatchMeDaysFragment. The constructor looks each view up by
 * id in the inflated layout and fails if one is absent or of the wrong type. unbind() clears the
 * fields again.
 */
package eu.quatavan.model.matchme;

import android.view.View;
import android.widget.ListView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;

public class MatchMeDaysFragment_ViewBinding implements Unbinder {
  private MatchMeDaysFragment target;

  public MatchMeDaysFragment_ViewBinding(MatchMeDaysFragment target, View source) {
    this.target = target;

    target.mCoordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'mCoordinatorLayout'", CoordinatorLayout.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", OtoButton.class);
    target.mList = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mList'", ListView.class);
  }

  @Override
  public void unbind() {
    MatchMeDaysFragment target = this.target;
    // target is nulled on the first unbind, so a second call throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCoordinatorLayout = null;
    target.mBtnNext = null;
    target.mList = null;
  }
}
