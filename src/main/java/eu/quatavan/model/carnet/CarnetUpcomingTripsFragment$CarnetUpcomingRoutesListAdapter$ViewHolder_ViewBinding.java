/*
 * Connects the row views of an upcoming-trip list item to the fields of its view holder, and
 * disconnects them again. The constructor looks up each view by id in the inflated row and assigns
 * it to the holder. unbind clears those same fields so the holder no longer references the row's
 * views.
 */
package eu.quatavan.model.carnet;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.UrlImageView;

public class CarnetUpcomingTripsFragment$CarnetUpcomingRoutesListAdapter$ViewHolder_ViewBinding implements Unbinder {
    private CarnetUpcomingTripsFragment.CarnetUpcomingRoutesListAdapter.ViewHolder target;

    public CarnetUpcomingTripsFragment$CarnetUpcomingRoutesListAdapter$ViewHolder_ViewBinding(
            CarnetUpcomingTripsFragment.CarnetUpcomingRoutesListAdapter.ViewHolder target,
            View source) {
        this.target = target;

        // Each lookup requires the view to exist with the given type; the quoted field description
        // is used in the error raised when it does not.
        target.userphoto = Utils.findRequiredViewAsType(
                source, R.id.carnet_upcoming_userphoto, "field 'userphoto'", UrlImageView.class);
        target.username = Utils.findRequiredViewAsType(
                source, R.id.carnet_upcoming_username, "field 'username'", TextView.class);
        target.typeDescription = Utils.findRequiredViewAsType(
                source, R.id.carnet_upcoming_type_description, "field 'typeDescription'", TextView.class);
        target.relationFrom = Utils.findRequiredViewAsType(
                source, R.id.carnet_upcoming_relation_from, "field 'relationFrom'", TextView.class);
        target.relationTo = Utils.findRequiredViewAsType(
                source, R.id.carnet_upcoming_relation_to, "field 'relationTo'", TextView.class);
        target.termDate = Utils.findRequiredViewAsType(
                source, R.id.carnet_upcoming_term_date, "field 'termDate'", TextView.class);
        target.termTime = Utils.findRequiredViewAsType(
                source, R.id.carnet_upcoming_term_time, "field 'termTime'", TextView.class);
        target.container = Utils.findRequiredViewAsType(
                source, R.id.carnet_upcoming_container, "field 'container'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        CarnetUpcomingTripsFragment.CarnetUpcomingRoutesListAdapter.ViewHolder target = this.target;
        // Unbinding twice is rejected, since the target reference is dropped on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling every bound field lets the row views be released even if the holder itself stays
        // reachable.
        target.userphoto = null;
        target.username = null;
        target.typeDescription = null;
        target.relationFrom = null;
        target.relationTo = null;
        target.termDate = null;
        target.termTime = null;
        target.container = null;
    }
}
