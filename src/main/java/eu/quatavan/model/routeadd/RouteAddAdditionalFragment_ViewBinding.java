/*
 * Binds the thirteen view fields of RouteAddAdditionalFragment to views looked up by id under a
 * root view, and clears them again in unbind. The constructor uses Utils.findRequiredViewAsType
 * for every field, so an id missing from the layout or a view of another type fails at bind time
 * instead of leaving a null field. The quoted field names are used only to build that failure
 * message. A binding can be unbound once.
 */
package eu.quatavan.model.routeadd;

import android.view.View;
import android.widget.EditText;
import android.widget.IconTextView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;

public class RouteAddAdditionalFragment_ViewBinding implements Unbinder {
  /**
   * Held from construction until unbind. Setting it to null is how a second unbind is detected.
   */
  private RouteAddAdditionalFragment target;

  public RouteAddAdditionalFragment_ViewBinding(RouteAddAdditionalFragment target, View source) {
    this.target = target;

    // Each requested class must match the view in the layout. For example,
    // route_add_both_directions must be a SwitchCompat, or binding fails and names
    // 'mBothDirections'.
    target.mBothDirections = Utils.findRequiredViewAsType(source, R.id.route_add_both_directions, "field 'mBothDirections'", SwitchCompat.class);
    target.mLabelTermThere = Utils.findRequiredViewAsType(source, R.id.route_add_term_there_label, "field 'mLabelTermThere'", TextView.class);
    target.mLabelTermBack = Utils.findRequiredViewAsType(source, R.id.route_add_term_back_label, "field 'mLabelTermBack'", TextView.class);
    target.mBtnTermThere = Utils.findRequiredViewAsType(source, R.id.route_add_term_there, "field 'mBtnTermThere'", IconTextView.class);
    target.mBtnTermBack = Utils.findRequiredViewAsType(source, R.id.route_add_term_back, "field 'mBtnTermBack'", IconTextView.class);
    target.mCardPriceAndRooms = Utils.findRequiredViewAsType(source, R.id.card_price_and_rooms, "field 'mCardPriceAndRooms'", CardView.class);
    target.mRoomsPrice = Utils.findRequiredViewAsType(source, R.id.route_add_text_rooms_price, "field 'mRoomsPrice'", IconTextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.route_add_description, "field 'mDescription'", EditText.class);
    target.mLabelVisibility = Utils.findRequiredViewAsType(source, R.id.route_add_visibility_label, "field 'mLabelVisibility'", TextView.class);
    target.mBtnVisibility = Utils.findRequiredViewAsType(source, R.id.route_add_text_visibility, "field 'mBtnVisibility'", IconTextView.class);
    target.mLabelCompanyCar = Utils.findRequiredViewAsType(source, R.id.route_add_company_car_label, "field 'mLabelCompanyCar'", TextView.class);
    target.mBtnCompanyCar = Utils.findRequiredViewAsType(source, R.id.route_add_company_car, "field 'mBtnCompanyCar'", SwitchCompat.class);
    target.mBtnPublish = Utils.findRequiredViewAsType(source, R.id.route_add_btn_next, "field 'mBtnPublish'", OtoButton.class);
  }

  @Override
  public void unbind() {
    // Reads the target into a local so the field can be cleared before the views are released. A
    // second call finds null and throws IllegalStateException rather than doing nothing.
    RouteAddAdditionalFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every bound field drops the fragment's references to views from this hierarchy, so
    // they are not reached through it after unbinding.
    target.mBothDirections = null;
    target.mLabelTermThere = null;
    target.mLabelTermBack = null;
    target.mBtnTermThere = null;
    target.mBtnTermBack = null;
    target.mCardPriceAndRooms = null;
    target.mRoomsPrice = null;
    target.mDescription = null;
    target.mLabelVisibility = null;
    target.mBtnVisibility = null;
    target.mLabelCompanyCar = null;
    target.mBtnCompanyCar = null;
    target.mBtnPublish = null;
  }
}
