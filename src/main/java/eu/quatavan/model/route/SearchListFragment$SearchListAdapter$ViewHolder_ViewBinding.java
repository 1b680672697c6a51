/*
 * Binds the views of one search-result row to the fields of
 * SearchListFragment.SearchListAdapter.ViewHolder, and later releases them. ButterKnife.bind in
 * the ViewHolder constructor reaches this class. The constructor finds each view by its resource
 * id inside the row's root view and checks its type where a class is given. A missing or
 * wrong-typed view fails at once. unbind nulls the same nine fields and works only once per
 * binding.
 */
package eu.quatavan.model.route;

import android.view.View;
import android.widget.IconTextView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.UrlImageView;

public class SearchListFragment$SearchListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SearchListFragment.SearchListAdapter.ViewHolder target;

  public SearchListFragment$SearchListAdapter$ViewHolder_ViewBinding(SearchListFragment.SearchListAdapter.ViewHolder target, View source) {
    this.target = target;

    target.userPhoto = Utils.findRequiredViewAsType(source, R.id.route_user_photo, "field 'userPhoto'", UrlImageView.class);
    // routeType and routeTypeBckgnd are fetched as plain View with no type check; the adapter only
    // sets their backgrounds.
    target.routeType = Utils.findRequiredView(source, R.id.route_type, "field 'routeType'");
    target.routeTypeBckgnd = Utils.findRequiredView(source, R.id.route_type_bckgnd, "field 'routeTypeBckgnd'");
    target.username = Utils.findRequiredViewAsType(source, R.id.route_user_name, "field 'username'", TextView.class);
    target.relationFrom = Utils.findRequiredViewAsType(source, R.id.route_relation_from, "field 'relationFrom'", IconTextView.class);
    target.relationTo = Utils.findRequiredViewAsType(source, R.id.route_relation_to, "field 'relationTo'", IconTextView.class);
    target.relation = Utils.findRequiredViewAsType(source, R.id.route_relation, "field 'relation'", IconTextView.class);
    target.term = Utils.findRequiredViewAsType(source, R.id.route_term, "field 'term'", IconTextView.class);
    target.price = Utils.findRequiredViewAsType(source, R.id.route_price, "field 'price'", IconTextView.class);
  }

  @Override
  public void unbind() {
    SearchListFragment.SearchListAdapter.ViewHolder target = this.target;
    // target is cleared right after this check, so a second unbind call fails here and does not
    // touch the holder again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userPhoto = null;
    target.routeType = null;
    target.routeTypeBckgnd = null;
    target.username = null;
    target.relationFrom = null;
    target.relationTo = null;
    target.relation = null;
    target.term = null;
    target.price = null;
  }
}
