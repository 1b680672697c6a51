/*
 * Builds the "addRoute" request of the routes API. Builder setters collect route geometry,
 * schedule, vehicle data and optional carnet data; build validates them, then writes identifying
 * fields as URL parameters and the rest into the post body. Which of setDate or setDays ran last
 * decides the date type, and setRoute is required. VEHICLE trips also need rooms and price, and
 * carnet fields are sent only for a non-zero carnet id.
 */
package eu.quatavan.model.routes.api;

import android.annotation.SuppressLint;

import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.api.gson.Time;
import eu.quatavan.maps.OtoRoute;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.rest.model.route.Visibility;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.LatLngUtils;
import eu.quatavan.util.Normalizer;
import eu.quatavan.util.OtoSecurity;
import eu.quatavan.util.Validate;

import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
public class RouteAddUrl extends OtoApiUrl {

    public static class Builder {

        /**
         * Sent as "duration" when setDuration is never called.
         */
        public static final int DURATION_FOREVER = 0;

        /**
         * Defaults to VEHICLE, so rooms and price are required unless setType picks another type.
         */
        private Type mType = Type.VEHICLE;
        private Date mDate;
        private DateType mDateType;
        private int mDays;
        private OtoRoute mRoute;
        private Integer mRooms;
        private Float mPrice;
        private String mDescription;
        private int mIdCarnet;
        private Time mTStart;
        private Visibility mVisibility = null;
        private int mDuration = DURATION_FOREVER;

        public Builder setType(Type type) {

            mType = type;
            return this;
        }

        /**
         * Sets a one-off date and derives tStart from its milliseconds; a later setDays switches
         * to PERIODIC and replaces tStart, but the stored date is still sent as "date".
         */
        public Builder setDate(Date date) {

            mDateType = DateType.SET;
            mDate = date;
            mTStart = new Time(date.getTime());
            return this;
        }

        /**
         * A periodic schedule needs a non-zero days value, checked in build, and an explicit start
         * time.
         */
        public Builder setDays(int days, Time tStart) {

            mDateType = DateType.PERIODIC;
            mDays = days;
            mTStart = tStart;
            return this;
        }

        public Builder setRoute(OtoRoute route) {

            mRoute = route;
            return this;
        }

        /**
         * Both values must be non-null for VEHICLE trips; build also reads the price to set
         * priceNegotiable.
         */
        public Builder setRoomsPrice(Integer rooms, Float price) {

            mRooms = rooms;
            mPrice = price;
            return this;
        }

        public Builder setDescription(String description) {

            mDescription = description;
            return this;
        }

        /**
         * The visibility is only checked and sent when idCarnet is non-zero.
         */
        public Builder setCarnet(int idCarnet, Visibility visibility) {

            mIdCarnet = idCarnet;
            mVisibility = visibility;
            return this;
        }

        public Builder setDuration(int duration) {

            mDuration = duration;
            return this;
        }

        /**
         * All checks run before any request field is written; the assert runs only when Java
         * assertions are enabled, and the idUser lookup below reads the stored user.
         */
        @SuppressLint("Assert")
        public RouteAddUrl build() {

            RouteAddUrl url = new RouteAddUrl("addRoute");

            assert OtoSession.getInstance().isLogged();
            Validate.notNull(mType, "type");
            Validate.notNull(mDateType, "dateType");
            Validate.notNull(mRoute, "route");
            Validate.notNullOrEmpty(mRoute.getPlaceNameA(), "from");
            Validate.notNullOrEmpty(mRoute.getPlaceNameB(), "to");
            Validate.notNull(mRoute.getPlaceA(), "fromPt");
            Validate.notNull(mRoute.getPlaceB(), "toPt");
            Validate.notZero(mRoute.getDistance(), "distance");
            Validate.notZero(mRoute.getDuration(), "travelDuration");
            Validate.notNull(mTStart, "tStart");
            // VEHICLE adds its price fields to the post body, PERSON adds nothing, and any other
            // Type ends in a RuntimeException.
            switch (mType) {

                case VEHICLE: {

                    Validate.notNull(mRooms, "rooms");
                    Validate.notNull(mPrice, "price");
                    url.getPost().put("price", mPrice);
                    url.getPost().put("rooms", mRooms);
                    // a price of -1 marks a negotiable price
                    url.getPost().put("priceNegotiable", mPrice.floatValue() == -1.0F ? 1 : 0);
                    break;
                }
                case PERSON: {
                    break;
                }
                default: {
                    throw new RuntimeException("illegal type");
                }
            }

            // SET needs a date and PERIODIC a non-zero days value; tStart was already checked for
            // both.
            switch (mDateType) {

                case SET: {
                    Validate.notNull(mDate, "date");
                    break;
                }
                case PERIODIC:
                    Validate.notZero(mDays, "days");
                    break;
            }

            // Locale.ROOT keeps the lower-casing the same on every device, e.g. VEHICLE becomes
            // "vehicle" and PERIODIC "periodic".
            url.put("type", mType.name().toLowerCase(Locale.ROOT));
            url.put("dateType", mDateType.name().toLowerCase(Locale.ROOT));
            // Sent as an empty string when no date was set, as with a periodic schedule; days is
            // sent in both modes, defaulting to 0.
            url.put("date", mDate != null ? DateUtils.format(DateUtils.Format.OTO_DATE, mDate) : "");
            url.put("days", mDays);
            url.put("idUser", OtoPreferences.getInstance().getUser().idUser);
            url.put("mode", "add");
            url.put("from", mRoute.getPlaceNameA());
            url.put("to", mRoute.getPlaceNameB());
            // Both end points are turned into strings by LatLngUtils.toLonLat, the same conversion
            // used for the bounds below.
            url.put("fromPt", LatLngUtils.toLonLat(mRoute.getPlaceA()));
            url.put("toPt", LatLngUtils.toLonLat(mRoute.getPlaceB()));

            // The post body repeats the place names as dFrom and dTo and carries the route
            // geometry: distance, bounding corners, encoded polyline and travel duration.
            url.getPost().put("dFrom", mRoute.getPlaceNameA());
            url.getPost().put("dTo", mRoute.getPlaceNameB());
            url.getPost().put("distance", mRoute.getDistance());
            url.getPost().put("boundsSW", LatLngUtils.toLonLat(mRoute.getBoundsSW()));
            url.getPost().put("boundsNE", LatLngUtils.toLonLat(mRoute.getBoundsNE()));
            url.getPost().put("pline", mRoute.getPolylineAsString());
            url.getPost().put("travelDuration", mRoute.getDuration());
            url.getPost().put("duration", mDuration);
            url.getPost().put("tStart", mTStart.toStringHM());
            url.getPost().put("desc", mDescription);
            // Options are always sent as zero from this builder.
            url.getPost().put("options", 0b00000000);

            // The carnet id is sent together with its hash from OtoSecurity and with the
            // visibility name turned into camel case by Normalizer.
            if (mIdCarnet != 0) {
                Validate.notNull(mVisibility, "visibility");
                url.getPost().put("idCarnet", mIdCarnet);
                url.getPost().put("idCarnetHash", OtoSecurity.Hash.CARNET.getHash(mIdCarnet));
                url.getPost().put("visibility", Normalizer.toCamelCase(mVisibility.name(), true));
            }

            return url;
        }
    }

    public static final String MODULE = "routes";

    /**
     * Every request targets the "routes" module; the builder passes "addRoute" as the method.
     */
    public RouteAddUrl(String method) {

        super(MODULE);
        setMethod(method);
    }
}
