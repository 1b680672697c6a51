/*
 * Connects RouteAdd2MoreFragment's three view fields to views in an inflated layout and clears
 * them again; the constructor does the lookups and unbind undoes them.
 */
package eu.quatavan.model.routeadd;

import android.view.View;
import android.widget.EditText;
import android.widget.IconTextView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class RouteAdd2MoreFragment_ViewBinding implements Unbinder {
  private RouteAdd2MoreFragment target;

  public RouteAdd2MoreFragment_ViewBinding(RouteAdd2MoreFragment target, View source) {
    this.target = target;

    // Each lookup fails when the id is missing or the view has another type, and the quoted field
    // name goes into the error message.
    target.mBlockVisibility = Utils.findRequiredViewAsType(source, R.id.routes_add_visibility_block, "field 'mBlockVisibility'", RelativeLayout.class);
    target.mBtnVisibility = Utils.findRequiredViewAsType(source, R.id.route_add_text_visibility, "field 'mBtnVisibility'", IconTextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.route_add_description, "field 'mDescription'", EditText.class);
  }

  @Override
  public void unbind() {
    RouteAdd2MoreFragment target = this.target;
    // A second unbind throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBlockVisibility = null;
    target.mBtnVisibility = null;
    target.mDescription = null;
  }
}
