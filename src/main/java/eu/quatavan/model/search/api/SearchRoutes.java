/*
 * Holds a route-search response: a page of found routes plus a total row count, with each route
 * made of ordered spots, a price and the offering user. The display helpers walk a route's spots
 * in list order and check each spot's role through Spot.isType. They build styled text in which
 * parts marked SEGMENT_OUTSIDE are drawn in the muted text colour. Price renders itself
 * separately, and getConversationRouteOptions copies the route id, user id and FROM/TO addresses
 * into a context for starting a conversation.
 */
package eu.quatavan.model.search.api;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.R;
import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.gson.OtoDate;
import eu.quatavan.api.gson.OtoDateTime;
import eu.quatavan.api.gson.Time;
import eu.quatavan.base.Base;
import eu.quatavan.base.IocApplication;
import eu.quatavan.maps.GooglePlaces;
import eu.quatavan.model.conversations.ConversationsManager;
import eu.quatavan.model.routes.api.Address;
import eu.quatavan.model.routes.api.Type;
import eu.quatavan.model.routes.api.UpcomingTrips;
import eu.quatavan.util.OtoLocale;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class SearchRoutes extends BaseApiResponse {

    private static final long   serialVersionUID    = -7719222920071634855L;

    @Key public List<SearchedRoute> routes;
    @Key public int                 foundRows;

    public enum MatchType {
        @SerializedName("monitor") MONITOR,
        @SerializedName("route")   ROUTE,
    }

    public static class SearchedRoute implements Serializable {
        private static final long serialVersionUID = 8941148319815219876L;

        @Key public int                  idRoute;
        @Key public Type                 type;
        @Key public List<Spot>           spots;
        @Key public OtoDate              date;
        @Key public Integer              days;
        @Key public OtoDateTime          dtActiveTo;
        @Key public int                  rooms;
        @Key public UpcomingTrips.User   user;
        @Key public Price                price;
        @Key public String               friendlyTerm;

        /**
         * Joins every spot's decorated full address with a " {fa-angle-right} " separator, which
         * is appended as literal text. An arrow is muted when either adjacent spot is
         * SEGMENT_OUTSIDE, and an address is muted when its own spot is. For example, spots A
         * (segment-outside), B, C give "A {fa-angle-right} B {fa-angle-right} C" with A and the
         * first arrow muted. spots must not be null.
         */
        public CharSequence getDecoratedRelation() {
            final int tvColor = IocApplication.getAppContext().getResources().getColor(R.color.text_muted);
            final SpannableStringBuilder ssb = new SpannableStringBuilder();

            for (int i = 0; i < spots.size(); i++) {
                Spot spot = spots.get(i);

                if (i > 0) {
                    Spot prevSpot = spots.get(i - 1);
                    boolean isAbroad = spot.isType(SpotType.SEGMENT_OUTSIDE) || prevSpot.isType(SpotType.SEGMENT_OUTSIDE);
                    ssb.append(" ");
                    ssb.append("{fa-angle-right}");
                    if (isAbroad) {
                        // The span offsets count back from the current end, so they must be taken
                        // right after appending the placeholder and before the trailing space is
                        // added.
                        ssb.setSpan(new ForegroundColorSpan(tvColor), ssb.length() - "{fa-angle-right}".length(), ssb.length(),
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    ssb.append(" ");
                }

                String fullAddress = spot.address.getFullAddress();
                CharSequence address = GooglePlaces.getDecoratedLocation(fullAddress);
                ssb.append(address);

                boolean isOutsideSegment = spot.isType(SpotType.SEGMENT_OUTSIDE);
                if (isOutsideSegment) {
                    // address.length() is the length of the decorated CharSequence just appended,
                    // so the span covers exactly that text and none of the separator before it.
                    ssb.setSpan(new ForegroundColorSpan(tvColor), ssb.length() - address.length(), ssb.length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }

            return ssb;
        }

        /**
         * Same layout and muting rules as getDecoratedRelation, but each spot shows only its city,
         * or its country when the city is null or empty. A spot with neither would fail at
         * address.length().
         */
        public CharSequence getDecoratedCitiesRelation() {
            final int tvColor = IocApplication.getAppContext().getResources().getColor(R.color.text_muted);
            final SpannableStringBuilder ssb = new SpannableStringBuilder();

            for (int i = 0; i < spots.size(); i++) {
                Spot spot = spots.get(i);

                if (i > 0) {
                    Spot prevSpot = spots.get(i - 1);
                    boolean isAbroad = spot.isType(SpotType.SEGMENT_OUTSIDE) || prevSpot.isType(SpotType.SEGMENT_OUTSIDE);
                    ssb.append(" ");
                    ssb.append("{fa-angle-right}");
                    if (isAbroad) {
                        ssb.setSpan(new ForegroundColorSpan(tvColor), ssb.length() - "{fa-angle-right}".length(), ssb.length(),
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    ssb.append(" ");
                }

                CharSequence address = null;
                if (spot.address.city != null && spot.address.city.length() > 0) {
                    address = spot.address.city;
                } else {
                    address = spot.address.country;
                }

                ssb.append(address);

                boolean isOutsideSegment = spot.isType(SpotType.SEGMENT_OUTSIDE);
                if (isOutsideSegment) {
                    ssb.setSpan(new ForegroundColorSpan(tvColor), ssb.length() - address.length(), ssb.length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }

            return ssb;
        }

        /**
         * Returns the first spot whose type string contains the requested role, or null when none
         * does. Because isType matches substrings, asking for START also returns a spot typed
         * segment-start or route-start if it comes first.
         */
        public Spot getSpot(SpotType type) {
            for (Spot s : this.spots)
                if (s.isType(type)) return s;
            return null;
        }

        /**
         * Expects a non-null user and spots for both FROM and TO. If one is missing, getSpot
         * returns null and reading its address throws NullPointerException. Each getSpot call
         * rescans the whole list.
         */
        public ConversationsManager.ConversationContext getConversationRouteOptions() {

            ConversationsManager.ConversationContext cro = new ConversationsManager.ConversationContext();
            cro.idRoute = this.idRoute;
            cro.idUserTo = this.user.idUser;
            cro.from = getSpot(SpotType.FROM).address.toString();
            cro.fromPt = getSpot(SpotType.FROM).address.point;
            cro.to = getSpot(SpotType.TO).address.toString();
            cro.toPt = getSpot(SpotType.TO).address.point;
            return cro;

        }

    }

    public static class Spot implements Serializable {
        private static final long serialVersionUID = 8279757548155613584L;

        @Key public String  type;
        @Key public Time    timeAtPoint;
        @Key public Address address;

        /**
         * Turns the enum name into its string form by lowercasing in the English locale and
         * replacing underscores with hyphens, so SEGMENT_OUTSIDE becomes segment-outside. It then
         * tests containment, so a type string holding several roles matches each of them.
         * Locale.ENGLISH keeps the result independent of the device locale. this.type must not be
         * null.
         */
        public boolean isType(SpotType type) {
            String t = type.name().toLowerCase(Locale.ENGLISH).replace("_", "-");
            return this.type.contains(t);
        }

    }

    public static class Price implements Serializable {
        private static final long serialVersionUID = -3289634875944776149L;

        @Key public float   price;
        @Key public float   fullPrice;
        @Key public String  currency;
        @Key public boolean isFree;
        @Key public boolean isNegotiable;
        @Key public String  asText;

        /**
         * Free is checked before negotiable, and both return a plain string. Otherwise the
         * formatted price is followed by the per-person suffix, and only the price part is
         * enlarged 1.4 times. For example, a 7-character formatted price gets a span from 0 to 7,
         * and the suffix keeps its normal size.
         */
        public CharSequence getDecorated() {
            if (isFree) {
                return Base.getString(R.string.route_free);
            } else if (isNegotiable) {
                return Base.getString(R.string.route_negotiable);
            } else {
                String text = OtoLocale.priceFormat(price);
                final SpannableString spanText = new SpannableString(text + Base.getString(R.string.route_per_person));
                spanText.setSpan(new RelativeSizeSpan(1.4f), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                return spanText;
            }

        }
    }

    /**
     * Each constant is matched by Spot.isType through its lowercase, hyphenated form, e.g.
     * ROUTE_END as route-end.
     */
    public enum SpotType {START, END, SEGMENT_OUTSIDE, SEGMENT_INSIDE, SEGMENT_START, SEGMENT_END, ROUTE_START, ROUTE_END, FROM, TO}
}
