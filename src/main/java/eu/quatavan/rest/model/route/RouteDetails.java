/*
 * Route search result extended with a description, a vehicle and a concrete trip. It turns the
 * trip state into status text and builds route and conversation contexts dated to that trip. Being
 * active here also requires the trip status to be enabled.
 */
package eu.quatavan.rest.model.route;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.style.StyleSpan;

import eu.quatavan.R;
import eu.quatavan.model.conversation.ConversationManager;
import eu.quatavan.model.route.RouteManager;
import eu.quatavan.rest.model.common.Vehicle;
import eu.quatavan.util.SpannableStringBuilder;

public class RouteDetails extends RouteSearch {
    public String description;

    public Vehicle vehicle;
    public Trip trip;
    
    public CharSequence getTripStatus(Resources res) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        // Calls super.isActive() rather than the override, so an expired route reports expiry
        // without consulting the trip; for example, status ACTIVE with dtActiveTo in the past
        // gives only the bold expired text.
        if (!super.isActive()) {
            sb.append(res.getString(R.string._trip_expired), new StyleSpan(Typeface.BOLD));
            return sb;
        }

        // Statuses not listed leave the builder empty, so a live trip with an enabled status
        // yields an empty text.
        switch (trip.status) {
            case ROUTE_DELETED:
            case WEEKDAY_NOT_MATCH:
            case BEFORE:
            case AFTER:
                sb.append(res.getString(R.string.ride_weekday_not_match), new StyleSpan(Typeface.BOLD));
                break;
            case DRIVER_EXCLUDED:
                sb.append(res.getString(R.string._driver_has_cancelled_trip), new StyleSpan(Typeface.BOLD));
                break;
            case PASSENGER_CANCELED:
            case PASSENGER_EXCLUDED:
                sb.append(res.getString(R.string._passenger_has_cancelled_trip), new StyleSpan(Typeface.BOLD));
                break;
        }

        return sb;
    }

    @Override
    public boolean isActive() {
        return super.isActive() && trip.status.isEnabled();
    }
    
    public RouteManager.RouteContext getRouteContext() {
        // The base context comes from the FROM and TO spots; the trip date is added only when a
        // trip is present.
        RouteManager.RouteContext ctx = super.getRouteContext();
        if (trip != null) {
            ctx.date = trip.date;
        }
        return ctx;
    }
    
    public ConversationManager.ConversationContext getConversationContext() {
        // super.getConversationContext calls getRouteContext through virtual dispatch, so it
        // reaches the override above; the date is then also set on the conversation context
        // itself.
        ConversationManager.ConversationContext ctx = super.getConversationContext();
        if (trip != null) {
            ctx.date = trip.date;
        }
        return ctx;
    }
}
