/*
 * A ride day backed by the driver's own route, also holding the suggested matches sent with it.
 * The abstract getters read the route details, and the route counts as active when its status is
 * enabled. Status text shows an ended notice once the trip has expired, fixed texts for a deleted
 * or ended route, and the shared trip status for a new or active route.
 */
package eu.quatavan.rest.model.ride;

import android.content.res.Resources;
import android.text.style.StyleSpan;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.R;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.rest.model.route.RouteDetails;
import eu.quatavan.rest.model.suggestion.Suggestion;
import eu.quatavan.util.SpannableStringBuilder;

import java.util.List;

import static android.graphics.Typeface.BOLD;

public class RideDayRoute extends RideDay {
    public Integer        idRoute;
    public RouteDetails   route;

    public @SerializedName("matches")
    List<Suggestion> matches;

    public RideGeneral.RideType getType() {
        return RideGeneral.RideType.ROUTE;
    }

    public int getId() {
        // Unboxes idRoute, so a missing id throws NullPointerException.
        return idRoute;
    }

    public Route.DateType getDateType() {
        return route.getDateType();
    }

    @Override
    public boolean isCyclic() {
        return route.isCyclic();
    }

    public Integer getDays() {
        return route.days;
    }

    public Address getAddressFrom() {
        return route.addressFrom;
    }

    public Address getAddressTo() {
        return route.addressTo;
    }

    public CharSequence getTerm(boolean relative) {
        return route.getTerm(relative);
    }

    public String getCaption() {
        return route.caption;
    }

    @Override
    protected boolean isRouteActive() {
        // Checks this day's route object, while isRouteActive(true) in the base class separately
        // checks driverRoute.
        return route.status.isEnabled();
    }

    @Override
    public CharSequence getStatus(Resources resources, int idUser, @StatusMode int forMode) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (isExpired()) {
            builder.append(resources.getString(R.string.ride_trip_ended), new StyleSpan(BOLD));
            return builder;
        }
        // A status that is not listed leaves the builder empty, so the caller gets an empty text.
        switch (route.status) {
            case DELETED:
                builder.append(resources.getString(R.string.ride_trip_deleted), new StyleSpan(BOLD));
                break;
            case ENDED:
                builder.append(resources.getString(R.string.ride_trip_ended), new StyleSpan(BOLD));
                break;
            case NEW:
            case ACTIVE:
                return getTripStatus(resources, idUser, forMode);
        }
        return builder;
    }
}
