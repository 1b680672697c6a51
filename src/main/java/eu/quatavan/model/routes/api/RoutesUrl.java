/*
 * Static factories that build requests for the "routes" API module. Each one creates a RoutesUrl
 * named after a server method, fills its query parameters with put, and returns it for the caller
 * to send. The detailed forDetails overload starts from the id-only one, so its requests always
 * carry the route hash too. Dates pass through DateUtils formats and map points through
 * LatLngUtils, so callers supply plain Java values.
 */
package eu.quatavan.model.routes.api;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.base.Base;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.LatLngUtils;
import eu.quatavan.util.OtoSecurity;

import java.util.Date;

public class RoutesUrl extends OtoApiUrl {

    public static final String MODULE = "routes";

    /**
     * Fixes the module to MODULE and sets only the method name; the factories below add every
     * parameter afterwards.
     */
    public RoutesUrl(final String method) {
        super(MODULE);
        setMethod(method);
    }

    public static RoutesUrl forUpcomingTrips(int offset, int numRows) {
        RoutesUrl url = new RoutesUrl("getUpcomingTrips");
        // Offset and row count are sent exactly as given, with no range check.
        url.put("offset", offset);
        url.put("numRows", numRows);
        return url;
    }

    public static RoutesUrl forCarnetUpcomingRoutes(final int offset,
                                                    final int numRows, Integer[] carnetIds) {
        RoutesUrl url = new RoutesUrl("getCarnetUpcomingRoutes");
        url.put("offset", offset);
        url.put("numRows", numRows);
        // The carnet IDs are sent as one string, joined by Base.implode with a comma separator.
        url.put("idCarnets", Base.implode(",", carnetIds));
        return url;
    }

    /**
     * @param idRoute    the route ID
     */
    public static RoutesUrl forDetails(int idRoute){
        RoutesUrl url = new RoutesUrl("getDetails");
        url.put("id", idRoute);
        // The hash comes from the same route id through OtoSecurity.Hash.LINK, so both values must
        // come from one idRoute.
        url.put("hash", OtoSecurity.Hash.LINK.getHash(idRoute));
        return url;
    }

    /**
     * @param idRoute    the route ID
     * @param from          from-place name
     * @param fromPt        from-place coordinates
     * @param to            to-place name
     * @param toPt          to-place coordinates
     */
    public static RoutesUrl forDetails(int idRoute, String from, LatLng fromPt, String to, LatLng toPt){
        // Reusing the id-only factory means id and hash are already set before the place
        // parameters are added.
        RoutesUrl url = RoutesUrl.forDetails(idRoute);
        url.put("from", from);
        // Points go through LatLngUtils.toLonLat rather than LatLng's own string form.
        url.put("fromPt", LatLngUtils.toLonLat(fromPt));
        url.put("to", to);
        url.put("toPt", LatLngUtils.toLonLat(toPt));
        return url;
    }

    public static RoutesUrl forSetTripDateTime(final int idRoute,
                                               final Date departureTime) {
        RoutesUrl url = new RoutesUrl("setTripDateTime");
        url.put("idRoute", idRoute);
        url.put("date", DateUtils.format(DateUtils.Format.OTO_DATETIME, departureTime));
        return url;
    }

    public static RoutesUrl forCancelTrip(int idRoute, Date dateIdentifier) {
        RoutesUrl url = new RoutesUrl("cancelTrip");
        url.put("idRoute", idRoute);
        // This uses OTO_DATE, while setTripDateTime uses OTO_DATETIME for its date value.
        url.put("date", DateUtils.format(DateUtils.Format.OTO_DATE, dateIdentifier));
        return url;
    }
}
