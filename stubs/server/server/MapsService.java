/*
 * Replacement server (a stand-in for the app's backend and Google's web APIs, which cannot be had):
 * the Google web APIs that the app calls through rest/google/maps/MapsApi, answered in Google's JSON
 * shapes from a small gazetteer of Polish towns (places.tsv: name, lat, lng, tab-separated).
 * /directions/json joins origin, waypoints and destination with straight steps (haversine
 * distances, a duration at 50 km/h, Google's encoded polyline per step), one leg per stopover;
 * /place/autocomplete/json finds places by prefix, case and accents ignored; /geocode/json turns a
 * place name into its place, and "lat,lng" into the nearest place. Points more than 100 km from
 * every known place are outside the covered area: no route, no address.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MapsService {

    private static final double EARTH_RADIUS = 6371000;
    private static final double SPEED = 50 / 3.6;
    private static final String COUNTRY = "Polska";
    /** Points farther than this from every known place are outside the covered area. */
    private static final double REACH = 100000;
    private static final Pattern LAT_LNG = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");

    private static class Place {
        final int index;
        final String name;
        final double lat;
        final double lng;

        Place(int index, String name, double lat, double lng) {
            this.index = index;
            this.name = name;
            this.lat = lat;
            this.lng = lng;
        }

        String description() {
            return name + ", " + COUNTRY;
        }
    }

    private final List<Place> places = new ArrayList<>();

    MapsService(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            places.add(new Place(places.size(), f[0].trim(), Double.parseDouble(f[1].trim()), Double.parseDouble(f[2].trim())));
        }
    }

    /** The answer for a path under /maps/api, or null for a path it does not serve. */
    JsonObject answer(String path, Map<String, List<String>> params) {
        // Google's web APIs refuse a request without a valid key (REQUEST_DENIED), but this stub
        // reads no key parameter. It also ignores language, so every text it returns is in Polish.
        switch (path) {
            case "/directions/json":
                return directions(first(params, "origin"), first(params, "destination"), first(params, "waypoints"));
            case "/place/autocomplete/json":
                return autocomplete(first(params, "input"), first(params, "components"));
            case "/geocode/json":
                return geocode(first(params, "address"));
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------------------------------ //
    // Directions
    // ------------------------------------------------------------------------------------------ //

    private JsonObject directions(String origin, String destination, String waypoints) {
        if (isBlank(origin) || isBlank(destination)) {
            return empty("routes", "INVALID_REQUEST");
        }
        List<String> inputs = new ArrayList<>();
        inputs.add(origin);
        if (!isBlank(waypoints)) {
            // Waypoints keep the order given. An optimize:true prefix is not understood: it is
            // looked up as a place name and so gives ZERO_RESULTS. This stub also sets no limit on
            // the number of waypoints, where Google caps them.
            inputs.addAll(List.of(waypoints.split("\\|")));
        }
        inputs.add(destination);

        List<double[]> points = new ArrayList<>();
        List<Boolean> stopovers = new ArrayList<>();
        for (String input : inputs) {
            boolean via = input.startsWith("via:");
            double[] point = locate(via ? input.substring(4) : input);
            if (point != null && (Math.abs(point[0]) > 90 || Math.abs(point[1]) > 180)) {
                return empty("routes", "INVALID_REQUEST");
            }
            // A point matching no known place gives ZERO_RESULTS. Google's Directions API answers
            // NOT_FOUND when it cannot geocode an origin, destination or waypoint, and keeps
            // ZERO_RESULTS for when no route exists.
            if (point == null || nearest(point[0], point[1]) == null) {
                return empty("routes", "ZERO_RESULTS");
            }
            points.add(point);
            stopovers.add(!via);
        }

        JsonArray legs = new JsonArray();
        int legStart = 0;
        for (int i = 1; i < points.size(); i++) {
            if (stopovers.get(i)) {
                legs.add(leg(points.subList(legStart, i + 1)));
                legStart = i;
            }
        }

        // Google sends fields this route lacks: geocoded_waypoints at the top level,
        // html_instructions in each step, and a real waypoint_order when it optimizes. travel_mode
        // is always DRIVING because the mode parameter is never read.
        JsonObject route = new JsonObject();
        route.add("bounds", bounds(points));
        route.addProperty("copyrights", "Replacement server");
        route.add("legs", legs);
        route.add("overview_polyline", polyline(points));
        route.addProperty("summary", "");
        route.add("waypoint_order", new JsonArray());
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject o = new JsonObject();
        o.add("routes", routes);
        o.addProperty("status", "OK");
        return o;
    }

    /** A leg through the points: one straight step between each two, via points inside it. */
    private JsonObject leg(List<double[]> points) {
        JsonArray steps = new JsonArray();
        JsonArray via = new JsonArray();
        int distance = 0;
        int duration = 0;
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1);
            double[] b = points.get(i);
            int d = (int) Math.round(haversine(a, b));
            int t = (int) Math.round(d / SPEED);
            JsonObject step = new JsonObject();
            step.add("distance", distanceText(d));
            step.add("duration", durationText(t));
            step.add("start_location", point(a));
            step.add("end_location", point(b));
            step.add("polyline", polyline(List.of(a, b)));
            step.addProperty("travel_mode", "DRIVING");
            steps.add(step);
            if (i > 1) {
                JsonObject w = new JsonObject();
                w.add("location", point(a));
                w.addProperty("step_index", i - 1);
                w.addProperty("step_interpolation", 0);
                via.add(w);
            }
            distance += d;
            duration += t;
        }
        double[] start = points.get(0);
        double[] end = points.get(points.size() - 1);
        JsonObject leg = new JsonObject();
        leg.add("distance", distanceText(distance));
        leg.add("duration", durationText(duration));
        leg.addProperty("start_address", nearest(start[0], start[1]).description());
        leg.add("start_location", point(start));
        leg.addProperty("end_address", nearest(end[0], end[1]).description());
        leg.add("end_location", point(end));
        leg.add("steps", steps);
        leg.add("via_waypoint", via);
        return leg;
    }

    private static JsonObject distanceText(int meters) {
        JsonObject o = new JsonObject();
        // The format is fixed to Polish, with a decimal comma as in "12,3 km". Google formats this
        // text for the request's language.
        o.addProperty("text", meters < 1000 ? meters + " m" : String.format(new Locale("pl", "PL"), "%.1f km", meters / 1000.0));
        o.addProperty("value", meters);
        return o;
    }

    private static JsonObject durationText(int seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        JsonObject o = new JsonObject();
        o.addProperty("text", minutes >= 60 ? minutes / 60 + " godz. " + minutes % 60 + " min" : minutes + " min");
        o.addProperty("value", seconds);
        return o;
    }

    private static JsonObject bounds(List<double[]> points) {
        double[] ne = {-90, -180};
        double[] sw = {90, 180};
        for (double[] p : points) {
            ne = new double[]{Math.max(ne[0], p[0]), Math.max(ne[1], p[1])};
            sw = new double[]{Math.min(sw[0], p[0]), Math.min(sw[1], p[1])};
        }
        JsonObject o = new JsonObject();
        o.add("northeast", point(ne));
        o.add("southwest", point(sw));
        return o;
    }

    /** {"points": the points in Google's encoded polyline format (1e-5 degree deltas). */
    private static JsonObject polyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, sb);
            encode(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        JsonObject o = new JsonObject();
        o.addProperty("points", sb.toString());
        return o;
    }

    private static void encode(long value, StringBuilder sb) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }

    // ------------------------------------------------------------------------------------------ //
    // Places and geocoding
    // ------------------------------------------------------------------------------------------ //

    private JsonObject autocomplete(String input, String components) {
        if (isBlank(input)) {
            return empty("predictions", "INVALID_REQUEST");
        }
        String c = components == null ? "" : components.toLowerCase(Locale.ROOT);
        if (c.contains("country:") && !c.contains("country:pl")) {
            return empty("predictions", "ZERO_RESULTS");
        }
        String prefix = normalize(input.trim());
        JsonArray predictions = new JsonArray();
        // Each prediction lacks the structured_formatting object that Google's Place Autocomplete
        // includes.
        places.stream().filter(p -> normalize(p.description()).startsWith(prefix)).limit(5).forEach(p -> {
            JsonObject match = new JsonObject();
            match.addProperty("offset", 0);
            match.addProperty("length", prefix.length());
            JsonArray matches = new JsonArray();
            matches.add(match);
            JsonArray terms = new JsonArray();
            terms.add(term(0, p.name));
            terms.add(term(p.name.length() + 2, COUNTRY));
            JsonObject o = new JsonObject();
            o.addProperty("description", p.description());
            o.addProperty("id", "place-" + p.index);
            o.add("matched_substrings", matches);
            o.addProperty("place_id", "place-" + p.index);
            o.addProperty("reference", "place-" + p.index);
            o.add("terms", terms);
            o.add("types", types("locality", "political", "geocode"));
            predictions.add(o);
        });
        JsonObject o = new JsonObject();
        o.add("predictions", predictions);
        o.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        return o;
    }

    private static JsonObject term(int offset, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("offset", offset);
        o.addProperty("value", value);
        return o;
    }

    private JsonObject geocode(String address) {
        if (isBlank(address)) {
            return empty("results", "INVALID_REQUEST");
        }
        Matcher m = LAT_LNG.matcher(address);
        // There is at most one result. Google may return several for an ambiguous address.
        Place p = m.matches() ? nearest(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))) : find(address);
        if (p == null) {
            return empty("results", "ZERO_RESULTS");
        }
        JsonArray components = new JsonArray();
        components.add(component(p.name, p.name, types("locality", "political")));
        components.add(component(COUNTRY, "PL", types("country", "political")));
        JsonObject viewport = new JsonObject();
        viewport.add("northeast", point(new double[]{p.lat + 0.05, p.lng + 0.08}));
        viewport.add("southwest", point(new double[]{p.lat - 0.05, p.lng - 0.08}));
        JsonObject geometry = new JsonObject();
        geometry.add("location", point(new double[]{p.lat, p.lng}));
        geometry.addProperty("location_type", "APPROXIMATE");
        geometry.add("viewport", viewport);
        JsonObject result = new JsonObject();
        result.add("address_components", components);
        result.addProperty("formatted_address", p.description());
        result.add("geometry", geometry);
        result.addProperty("place_id", "place-" + p.index);
        result.add("types", types("locality", "political"));
        JsonArray results = new JsonArray();
        results.add(result);
        JsonObject o = new JsonObject();
        o.add("results", results);
        o.addProperty("status", "OK");
        return o;
    }

    private static JsonObject component(String longName, String shortName, JsonArray types) {
        JsonObject o = new JsonObject();
        o.addProperty("long_name", longName);
        o.addProperty("short_name", shortName);
        o.add("types", types);
        return o;
    }

    /** "lat,lng" as given, else the point of the place named in the text; null when neither. */
    private double[] locate(String text) {
        Matcher m = LAT_LNG.matcher(text);
        if (m.matches()) {
            return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
        }
        Place p = find(text);
        return p == null ? null : new double[]{p.lat, p.lng};
    }

    /** The place whose name is one of the comma-separated parts of the address, if any. */
    private Place find(String address) {
        for (String part : address.split(",")) {
            String name = normalize(part.trim());
            for (Place p : places) {
                if (normalize(p.name).equals(name)) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The known place nearest to the point, or null when none is within reach. */
    private Place nearest(double lat, double lng) {
        double[] point = {lat, lng};
        return places.stream()
                .filter(p -> haversine(point, new double[]{p.lat, p.lng}) <= REACH)
                .min(Comparator.comparingDouble(p -> haversine(point, new double[]{p.lat, p.lng})))
                .orElse(null);
    }

    /** Lower case without accents (ł too), as the app strips them before it asks. */
    private static String normalize(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replace('ł', 'l').replace('Ł', 'L').toLowerCase(Locale.ROOT);
    }

    private static JsonObject point(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }

    private static JsonArray types(String... names) {
        JsonArray a = new JsonArray();
        for (String n : names) {
            a.add(n);
        }
        return a;
    }

    private static JsonObject empty(String list, String status) {
        JsonObject o = new JsonObject();
        o.add(list, new JsonArray());
        o.addProperty("status", status);
        return o;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
