/*
 * Route search result that extends Route with scheduling fields, option flags, price and the
 * ordered spot list. Its helpers choose between single and periodic dates, build a readable term
 * from the day count or the FROM spot time, and test whether the route is active from its status
 * and expiry date. They also derive route and conversation contexts from the FROM and TO spots, so
 * spots must be set before those methods are called.
 */
package eu.quatavan.rest.model.route;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.model.conversation.ConversationManager;
import eu.quatavan.model.route.RouteManager;
import eu.quatavan.rest.gson.SqlDate;
import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.rest.gson.Time;
import eu.quatavan.rest.model.common.Price;
import eu.quatavan.rest.model.common.Status;
import eu.quatavan.util.DateUtils;

import java.util.Date;

public class RouteSearch extends Route {

    // route options
    public int options = 0;
    public static final int OPTION_AIR_CONDITION = 1;
    public static final int OPTION_NO_SMOKING = 2;
    public static final int OPTION_ONLY_WOMANS = 8;
    public static final int OPTION_ALLOW_PETS = 4;

    public Integer days;


    public SqlDateTime dtActiveTo;
    public Time tStart;
    public Time tEnd;
    public SqlDate date;
    public Visibility visibility;
    public Integer idCarnet;

    public Route.DateType dateType;
    public Route.TimeBase timeBase;

    public Integer freeSeats;

    @SerializedName("price")
    public Price price;

    public Spots spots;

    public boolean isSingle() {
        // Single means days is absent; days of 0 counts as cyclic here, while getDateType returns
        // SET for it.
        return days == null;
    }

    public boolean isCyclic() {
        return !isSingle();
    }

    public Route.DateType getDateType() {
        return days == null || days <= 0 ? Route.DateType.SET : Route.DateType.PERIODIC;
    }

    public CharSequence getTerm(boolean addTimeSpec) {
        // A positive day count is rendered as a day description. Otherwise the FROM spot's
        // timestamp in milliseconds becomes a relative date, which needs spots that contain a FROM
        // spot.
        String term = days != null && days > 0 ?
                DateUtils.daysToString(days) :
                (String) DateUtils.getRelativeDateString(spots.getSpot(Spots.Spot.SpotType.FROM).time.getTime(), true);

        if (addTimeSpec) {
            // append the time of the FROM spot
            term += ", " + DateUtils.format(DateUtils.Format.OTO_TIME, spots.getSpot(Spots.Spot.SpotType.FROM).time);
        }
        return term;
    }

    public boolean isActive() {
        // A null dtActiveTo means no end date; otherwise that date must still lie after the moment
        // of the call.
        return status == Status.ACTIVE && (dtActiveTo == null || dtActiveTo.after(new Date()));
    }

    /**
     * builds the route context from the FROM and TO spots
     */
    public RouteManager.RouteContext getRouteContext() {
        RouteManager.RouteContext ctx = new RouteManager.RouteContext();
        ctx.idRoute = idRoute;

        ctx.from = spots.getSpot(Spots.Spot.SpotType.FROM).address.getAddress();
        ctx.fromPt = spots.getSpot(Spots.Spot.SpotType.FROM).address.point;

        ctx.to = spots.getSpot(Spots.Spot.SpotType.TO).address.getAddress();
        ctx.toPt = spots.getSpot(Spots.Spot.SpotType.TO).address.point;

        return ctx;
    }

    public ConversationManager.ConversationContext getConversationContext() {
        ConversationManager.ConversationContext ctx = new ConversationManager.ConversationContext(getRouteContext());
        // The recipient is the route's driver, read from the JSON "user" key.
        ctx.idUserTo = driver.idUser;
        return ctx;
    }

}
