/*
 * Assembles the request for the routes module's search method through a fluent builder. The
 * setters only record choices. build() checks the required values through Validate, then writes
 * the search type, type, date mode, route endpoints, distance, radius and paging as parameters,
 * and adds the date, days or polyline to the post map where needed. setDate and setDays each also
 * switch the date mode, so whichever is called last decides it.
 */
package eu.quatavan.model.search.api;

import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.maps.OtoRoute;
import eu.quatavan.rest.model.route.Visibility;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.LatLngUtils;
import eu.quatavan.util.Normalizer;
import eu.quatavan.util.OtoSecurity;
import eu.quatavan.util.Validate;

import java.util.Date;
import java.util.Locale;

public class SearchUrl extends OtoApiUrl {

    public static final String MODULE = "routes";

    /**
     * Private so that instances come only from Builder.build(), which fixes the method to search.
     */
    private SearchUrl(final String method) {
        super(MODULE);
        setMethod(method);
    }

    public static class Builder {

        private static final int DEFAULT_ROW_COUNT = 20;

        public enum SearchType {ROUTE, POINT_VIA}

        ;

        public enum Type {VEHICLE, PERSON}

        ;

        public enum DateType {ANY, SET, PERIODIC}

        private static final int DEFAULT_RADIUS = 10000;

        private SearchType                                  mSearchType = SearchType.ROUTE;
        private Type                                        mType       = Type.VEHICLE;
        private DateType                                    mDateType   = DateType.ANY;
        private Date                                        mDate;
        private int                                         mDays;
        private int                                         mLimit      = DEFAULT_ROW_COUNT;
        private OtoRoute                                    mRoute;
        // -1 means the route's own radius is used
        private int                                         mRadius     = -1;
        private int                                         mOffset;
        private int                                         mIdCarnet;
        private Visibility mVisibility = null;

        /**
         * Date mode ANY adds neither date nor days. SET sends the date formatted as OTO_DATE and
         * PERIODIC sends mDays, both through getPost() rather than put.
         */
        public SearchUrl build() {
            final SearchUrl url = new SearchUrl("search");
            Validate.notNull(mSearchType, "searchType");
            Validate.notNull(mType, "type");
            Validate.notNull(mDateType, "dateType");

            // searchType is sent as the upper-case enum name, while type and dateType are
            // lower-cased in the English locale, e.g. ROUTE, vehicle and any.
            url.put("searchType", mSearchType.name());
            url.put("type", mType.name().toLowerCase(Locale.ENGLISH));
            url.put("dateType", mDateType.name().toLowerCase(Locale.ENGLISH));

            switch (mDateType) {
                case SET:
                    url.getPost().put("date", DateUtils.format(DateUtils.Format.OTO_DATE, mDate));
                    break;
                case PERIODIC:
                    url.getPost().put("days", mDays);
                    break;
            }

            // The route must supply both place names, both points and a non-zero distance, and all
            // of these are checked before any of them is written.
            Validate.notNull(mRoute, "route");
            Validate.notNullOrEmpty(mRoute.getPlaceNameA(), "from");
            Validate.notNullOrEmpty(mRoute.getPlaceNameB(), "to");
            Validate.notNull(mRoute.getPlaceA(), "fromPt");
            Validate.notNull(mRoute.getPlaceB(), "toPt");
            Validate.notZero(mRoute.getDistance(), "distance");

            url.put("from", mRoute.getPlaceNameA());
            url.put("to", mRoute.getPlaceNameB());
            url.put("fromPt", LatLngUtils.toLonLat(mRoute.getPlaceA()));
            url.put("toPt", LatLngUtils.toLonLat(mRoute.getPlaceB()));
            url.put("distance", mRoute.getDistance());
            // With the default of -1, the route's own radius is sent. Any other value, including
            // 0, is sent as given.
            url.put("sRadius", mRadius == -1 ? mRoute.getRadius() : mRadius);
            url.put("offset", mOffset);
            url.put("limit", mLimit);

            // Carnet parameters are added only for a non-zero id, and then a visibility is
            // required. The id is sent together with its hash from OtoSecurity, and the visibility
            // name is sent in camel case through Normalizer.
            if (mIdCarnet != 0) {
                Validate.notNull(mVisibility, "visibility");
                url.put("idCarnet", mIdCarnet);
                url.put("idCarnetHash", OtoSecurity.Hash.CARNET.getHash(mIdCarnet));
                url.put("visibility", Normalizer.toCamelCase(mVisibility.name(), true));
            }

            // Only PERSON searches send the route polyline, as a string in the post map.
            if (mType == Type.PERSON) {
                url.getPost().put("pline", mRoute.getPolylineAsString());
            }

            return url;
        }

        public Builder setSearchType(final SearchType searchType) {
            mSearchType = searchType;
            return this;
        }

        public Builder setType(final Type type) {
            mType = type;
            return this;
        }

        /**
         * Also switches the date mode to SET, which replaces an earlier setDays choice.
         */
        public Builder setDate(final Date date) {
            mDateType = DateType.SET;
            mDate = date;
            return this;
        }

        /**
         * Also switches the date mode to PERIODIC, which replaces an earlier setDate choice. mDate
         * is kept but no longer sent.
         */
        public Builder setDays(final int days) {
            mDateType = DateType.PERIODIC;
            mDays = days;
            return this;
        }

        public Builder setRoute(final OtoRoute route) {
            mRoute = route;
            return this;
        }

        /**
         * Passing -1 falls back to the route's own radius again.
         */
        public Builder setRadius(final int radius) {
            mRadius = radius;
            return this;
        }

        public Builder setOffset(final int offset) {
            mOffset = offset;
            return this;
        }

        public Builder setLimit(final int limit) {
            mLimit = limit;
            return this;
        }

        /**
         * An id of 0 leaves the carnet parameters out of build(), whatever visibility is given.
         */
        public Builder setCarnet(final int idCarnet, Visibility visibility) {
            mIdCarnet = idCarnet;
            mVisibility = visibility;
            return this;
        }
    }
}
