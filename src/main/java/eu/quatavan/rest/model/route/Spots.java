/*
 * Ordered list of route spots as sent by the server, each tagged with a space-separated string of
 * type names. Lookups scan the list and return the first spot whose type string contains the
 * wanted type's JSON name. On top of that, the list fills a map route's start, end and waypoints,
 * and renders the spot sequence as styled text with spots outside the segment muted. It also
 * derives durations, distances and detours from the differences between two looked-up spots.
 */
package eu.quatavan.rest.model.route;

import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.R;
import eu.quatavan.base.IocApplication;
import eu.quatavan.maps.OtoRoute;
import eu.quatavan.rest.gson.TimestampDate;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.util.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * routeSearch extended spots section list wrapper
 */
public class Spots extends ArrayList<Spots.Spot> {
    public Spot getSpot(Spot.SpotType spotType) {
        // Linear scan in list order. A spot that carries several types can answer for each of
        // them, and null comes back when no spot matches.
        for (Spot s : this) {
            if (s.isType(spotType))
                return s;
        }
        return null;
    }

    public Spot getRouteStart() {
        return getSpot(Spot.SpotType.ROUTE_START);
    }

    public Spot getRouteEnd() {
        return getSpot(Spot.SpotType.ROUTE_END);
    }

    public Spot getSegmentStart() {
        return getSpot(Spot.SpotType.SEGMENT_START);
    }

    public Spot getSegmentEnd() {
        return getSpot(Spot.SpotType.SEGMENT_END);
    }

    public Spot getFrom() { return getSpot(Spot.SpotType.FROM); }

    public Spot getTo() {
        return getSpot(Spot.SpotType.TO);
    }

    /**
     * set directions options from this spots table;
     */
    public void setDirectionOptions(OtoRoute r) {
        // Clearing first keeps places and waypoints from an earlier call out of the new route.
        // Every spot that is neither ROUTE_START nor ROUTE_END, including FROM and TO, becomes a
        // waypoint in list order; a spot tagged with both route types only sets place A.
        r.clearAll();
        for (Spot spot : this) {
            if (spot.isType(Spot.SpotType.ROUTE_START)) {
                r.setPlaceA(spot.address.point, spot.address.full);
            } else if (spot.isType(Spot.SpotType.ROUTE_END)) {
                r.setPlaceB(spot.address.point, spot.address.full);
            } else {
                r.addWaypoint(spot.address.point, spot.address.full);
            }
        }
    }

    /**
     * get decorated route through all spots;
     * spots outside the segment are shown with muted color;
     * @param showWholeRoute true = spots on one line joined by arrows, false = one spot per line
     */
    public CharSequence getDecoratedRelation(boolean showWholeRoute) {
        // The color is read through the application context, so no caller-supplied Context is
        // needed.
        int cMuted = IocApplication.getAppContext().getResources().getColor(R.color.text_muted);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int idx = 0; idx < this.size(); idx++) {
            Spot s = this.get(idx);

            if (idx > 0) {
                Spot prev = this.get(idx - 1);

                // An arrow is muted if either spot it joins lies outside the segment, so the muted
                // stretch includes the arrows leading into it and out of it.
                boolean isMuted = s.isType(Spot.SpotType.SEGMENT_OUTSIDE) || prev.isType(Spot.SpotType.SEGMENT_OUTSIDE);
                if (showWholeRoute) {
                    sb.append(" ");
                    sb.append("{fa-angle-right}");
                    if (isMuted) {
                        // "{fa-angle-right}" is 16 characters long, so the span covers exactly the
                        // arrow token just appended and not the spaces around it.
                        sb.setSpan(new ForegroundColorSpan(cMuted), sb.length() - 16, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    sb.append(" ");
                } else {
                    sb.append("\n");
                }
            }

            CharSequence loc = Address.getDecoratedLocation(s.address.getAddress());

            sb.append(loc);

            if (s.isType(Spot.SpotType.SEGMENT_OUTSIDE)) {
                // The span starts at the builder length minus the location length, which is
                // exactly where loc was appended.
                sb.setSpan(
                        new ForegroundColorSpan(cMuted),
                        sb.length() - loc.length(),
                        sb.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        return sb;
    }

    /**
     * get city (or country) names of all spots joined by arrows;
     * spots outside the segment are shown with muted color
     */
    public CharSequence getDecoratedCitiesRelation() {
        int cMuted = IocApplication.getAppContext().getResources().getColor(R.color.text_muted);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int idx = 0; idx < this.size(); idx++) {
            Spot s = this.get(idx);

            if (idx > 0) {
                Spot prev = this.get(idx - 1);

                boolean isMuted = s.isType(Spot.SpotType.SEGMENT_OUTSIDE) || prev.isType(Spot.SpotType.SEGMENT_OUTSIDE);
                sb.append(" ");
                sb.append("{fa-angle-right}");
                if (isMuted) {
                    // The same 16-character span over the arrow token as in getDecoratedRelation.
                    sb.setSpan(new ForegroundColorSpan(cMuted), sb.length() - 16, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                sb.append(" ");
            }

            // Falls back to the country when the city is null or empty.
            CharSequence loc = (s.address.city != null && s.address.city.length() > 0) ? s.address.city : s.address.country;
            sb.append(loc);

            if (s.isType(Spot.SpotType.SEGMENT_OUTSIDE)) {
                sb.setSpan(
                        new ForegroundColorSpan(cMuted),
                        sb.length() - loc.length(),
                        sb.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        return sb;
    }

    /**
     * One point on the route; type holds one or more space-separated JSON type names, and isType
     * tests them by substring.
     */
    public static class Spot {
        // space separated spot types, e.g.:
        // types: START
        // types: END
        // types: SEGMENT_OUTSIDE SEGMENT_INSIDE
        // types: SEGMENT_START SEGMENT_END
        // types: ROUTE_START ROUTE_END
        // types: FROM TO WAYPOINT
        public String type;
        public int detour;

        // times are estimated
        public boolean estimated;

        public int distance;
        public TimestampDate time;
        public Address address;

        public float position;

        public static class SpotTypeList extends ArrayList<SpotType> {
            public SpotTypeList(String str) {
                // Splits on single spaces and, for each token, adds every SpotType whose JSON name
                // contains it, so one token can add several entries; for example "start" adds
                // START, SEGMENT_START and ROUTE_START.
                Stream.of(str.split(" "))
                        .forEach(e -> {
                            for (SpotType st : SpotType.values()) {
                                if (st.toString().contains(e))
                                    add(st);
                            }
                        });
            }

            public SpotTypeList(SpotType[] types) {
                super(Arrays.asList(types));
            }

            @Override
            public String toString() {
                // Joins the JSON names with single spaces, the same format that type strings use.
                return Stream.of(this)
                        .map(SpotType::toString)
                        .collect(Collectors.joining(" "));

            }
        }

        public enum SpotType {
            @SerializedName("start")   START,
            @SerializedName("end")     END,

            @SerializedName("segment-outside")     SEGMENT_OUTSIDE,
            @SerializedName("segment-inside")     SEGMENT_INSIDE,
            @SerializedName("segment-start")     SEGMENT_START,
            @SerializedName("segment-end")     SEGMENT_END,
            @SerializedName("route-start")     ROUTE_START,
            @SerializedName("route-end")     ROUTE_END,
            @SerializedName("from")     FROM,
            @SerializedName("to")     TO,
            @SerializedName("waypoint")     WAYPOINT;

            @Override
            public String toString() {
                try {
                    // Same reflection lookup as the other enums; SEGMENT_START gives
                    // "segment-start".
                    return SpotType.class.getDeclaredField(name()).getAnnotation(SerializedName.class).value();
                } catch (NoSuchFieldException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        public boolean isType(SpotType t) {
            // A substring test on the raw type string, so a spot typed "segment-start" also
            // answers true for START, and one typed "route-end" answers true for END.
            return type.contains(t.toString());
        }

        public String getMarkerId() {
            // For example, "from segment-start" becomes "from|segment-start".
            return type.replace(" ", "|");
        }

        public String getMarkerId(int totalCount) {
            // The two ints are added before string concatenation, so a totalCount of 3 puts "127"
            // in front of the marker id.
            return (totalCount) + 124 + getMarkerId();
        }
    }

    /**
     * calculate duration from given start spot to end spot
     * @return duration in seconds
     */
    public int getDuration (Spots.Spot.SpotType spotTypeStart, Spots.Spot.SpotType spotTypeEnd) {
        final Spots.Spot spotA = getSpot(spotTypeStart);
        final Spots.Spot spotB = getSpot(spotTypeEnd);
        // Seconds from A's time to B's, truncated by integer division: 90,500 ms gives 90. The
        // result is negative when B comes before A, and 0 when either spot is missing.
        if ((spotA != null) && (spotB !=null))
            return (int) ((spotB.time.getTime() - spotA.time.getTime()) / 1000);
        else
            return 0;
    }

    /**
     * calculate distance from given start spot to end spot
     */
    public int getDistance (Spots.Spot.SpotType spotTypeStart, Spots.Spot.SpotType spotTypeEnd) {
        final Spots.Spot spotA = getSpot(spotTypeStart);
        final Spots.Spot spotB = getSpot(spotTypeEnd);
        // Difference of the two spots' distance values, or 0 when either spot is missing.
        if ((spotA != null) && (spotB !=null))
            return spotB.distance - spotA.distance;
        else
            return 0;
    }

    /**
     * calculate duration of trip
     * @return duration in seconds
     */
    public int getTotalDuration () {
        final Spot spotStart = getSpot(Spots.Spot.SpotType.ROUTE_START);
        final Spot spotEnd = getSpot(Spots.Spot.SpotType.ROUTE_END);
        // A missing ROUTE_START or ROUTE_END spot is not caught here; dereferencing it throws
        // NullPointerException.
        return (int) ((spotEnd.time.getTime() - spotStart.time.getTime()) / 1000);
    }

    /**
     * calculate distance of trip
     */
    public int getTotalDistance() {
        // Takes the ROUTE_END spot's distance alone as the total, which treats distance values as
        // measured from the route start; a missing ROUTE_END spot throws.
        return getSpot(Spots.Spot.SpotType.ROUTE_END).distance;
    }

    /**
     * calculate detour of trip as the sum of the FROM and END spot detours
     */
    public int getTotalDetour () {
        return getTotalDetour(new Spot.SpotType[] { Spot.SpotType.FROM, Spot.SpotType.END });
    }

    public int getTotalDetour (Spot.SpotType[] spotTypes) {
        // Missing types add nothing, so an empty array or no matching spots give 0; a spot that
        // matches two of the listed types is counted twice.
        int detour = 0;
        for (Spots.Spot.SpotType spotType : spotTypes) {
            Spot spot = getSpot(spotType);
            if (spot != null)
                detour += spot.detour;
        }
        return  detour;
    }


    /**
     * calculate distance between FROM and TO point
     */
    public int getCommonDistance() {
        // Returns 0 through getDistance when FROM or TO is missing.
        return getDistance(Spot.SpotType.FROM, Spot.SpotType.TO);
    }
}
