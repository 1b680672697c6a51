/*
 * Binds and releases the five view fields of MatchMeRouteFragment. The constructor looks each one
 * up by id in the inflated layout. A missing view, or one of the wrong type, fails at once instead
 * of leaving a null field for later use.
 */
package eu.quatavan.model.matchme;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.AutoCompleteListView;
import eu.quatavan.widget.OtoButton;

public class MatchMeRouteFragment_ViewBinding implements Unbinder {
  private MatchMeRouteFragment target;

  public MatchMeRouteFragment_ViewBinding(MatchMeRouteFragment target, View source) {
    this.target = target;

    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'mScrollView'", ScrollView.class);
    target.mMapContainer = Utils.findRequiredViewAsType(source, R.id.map_container, "field 'mMapContainer'", FrameLayout.class);
    target.mAutoCompleteListView = Utils.findRequiredViewAsType(source, R.id.autocomplete_list_view, "field 'mAutoCompleteListView'", AutoCompleteListView.class);
    target.mBtnAddWaypoint = Utils.findRequiredViewAsType(source, R.id.add_waypoint, "field 'mBtnAddWaypoint'", IconTextView.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", OtoButton.class);
  }

  @Override
  public void unbind() {
    MatchMeRouteFragment target = this.target;
    // Clearing target first means a second unbind throws instead of repeating the release.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the fragment's references to the destroyed view hierarchy; any
    // code using them after this point must expect null.
    target.mScrollView = null;
    target.mMapContainer = null;
    target.mAutoCompleteListView = null;
    target.mBtnAddWaypoint = null;
    target.mBtnNext = null;
  }
}
