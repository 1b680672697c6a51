/*
 * Binds SearchListFragment's seven layout views to its fields and releases them again: the result
 * list, the two place fields, and their GPS and clear buttons. The constructor fails at once if
 * any id is absent from the inflated layout or its view has the wrong type. unbind nulls all seven
 * fields.
 */
package eu.quatavan.model.route;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class SearchListFragment_ViewBinding implements Unbinder {
  private SearchListFragment target;

  public SearchListFragment_ViewBinding(SearchListFragment target, View source) {
    this.target = target;

    target.mRecycler = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecycler'", RecyclerView.class);
    target.mEditFrom = Utils.findRequiredViewAsType(source, R.id.search_list_place_a_text, "field 'mEditFrom'", TextView.class);
    target.mEditTo = Utils.findRequiredViewAsType(source, R.id.search_list_place_b_text, "field 'mEditTo'", TextView.class);
    target.mGpsFrom = Utils.findRequiredViewAsType(source, R.id.search_list_place_a_btn_gps, "field 'mGpsFrom'", Button.class);
    target.mGpsTo = Utils.findRequiredViewAsType(source, R.id.search_list_place_b_btn_gps, "field 'mGpsTo'", Button.class);
    target.mClearFrom = Utils.findRequiredViewAsType(source, R.id.search_list_place_a_btn_clear, "field 'mClearFrom'", Button.class);
    target.mClearTo = Utils.findRequiredViewAsType(source, R.id.search_list_place_b_btn_clear, "field 'mClearTo'", Button.class);
  }

  @Override
  public void unbind() {
    SearchListFragment target = this.target;
    // Clearing target right after this check makes unbind single-use; a second call throws instead
    // of touching the fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecycler = null;
    target.mEditFrom = null;
    target.mEditTo = null;
    target.mGpsFrom = null;
    target.mGpsTo = null;
    target.mClearFrom = null;
    target.mClearTo = null;
  }
}
