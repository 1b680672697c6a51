/*
 * Feeds hand-written server JSON through the app's shared Gson instance and checks how its
 * adapters map the data. The cases are enum values, unknown values, empty strings in number
 * fields, rounded prices, and times given in epoch seconds. They also include the error envelope,
 * upcoming trips whose class is picked by their type field, and points written as "longitude
 * latitude" strings. Each test parses one literal and asserts on the model objects.
 */
package eu.quatavan.rest.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.model.route.RouteManager;
import eu.quatavan.rest.model.EmptyResponse;
import eu.quatavan.rest.model.ride.RideApi;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.rest.model.route.RouteApi;
import eu.quatavan.rest.model.route.RouteSearch;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.rest.model.route.UpcomingTripReservation;
import eu.quatavan.rest.model.route.UpcomingTripRoute;

import org.junit.Test;

/** The server's JSON read through the one Gson the REST client uses (rest/gson/Gson). */
public class AppGsonTest {

    /**
     * Taken from getInstance, so every adapter that instance registers applies to the parses
     * below.
     */
    private static final com.google.gson.Gson GSON = Gson.getInstance();

    @Test
    public void searchResponseReadsTheServerForms() {
        // errors$error is the field name as the server sends it; days and distance come as empty
        // strings, and time as a string of seconds.
        String json = "{\"apiRequest\":{\"status\":\"success\",\"errors$error\":[]},\"foundRows\":1,\"routes\":[{"
                + "\"idRoute\":7,\"type\":\"vehicle\",\"status\":\"archived\",\"days\":\"\","
                + "\"price\":{\"price\":12.3456,\"isNegotiable\":false,\"isCompanyCar\":true,\"reimbursement\":null},"
                + "\"spots\":["
                + "{\"type\":\"route-start from\",\"estimated\":true,\"time\":\"1767772800\",\"distance\":\"\","
                + "\"address\":{\"full\":\"Warszawa\",\"point\":\"21.0122 52.2297\"}},"
                + "{\"type\":\"to route-end\",\"estimated\":false,\"time\":\"1767776400\","
                + "\"address\":{\"full\":\"Kraków\",\"point\":\"19.945 50.0647\"}}]}]}";

        RouteApi.RouteSearchResponse response = GSON.fromJson(json, RouteApi.RouteSearchResponse.class);

        assertTrue(response.isSuccess());
        RouteSearch route = response.routes.get(0);
        assertEquals(Route.Type.VEHICLE, route.type);
        // An unknown status reads as null instead of failing the whole response.
        assertNull("a status the app does not know", route.status);
        assertNull("empty-string number", route.days);
        assertTrue(route.isSingle());
        // 12.3456 becomes exactly 12.35f, so the price is rounded to two decimals when it is read.
        assertEquals("rounded after reading", 12.35f, route.price.price, 0f);
        assertTrue(route.price.isCompanyCar);
        assertFalse(route.price.isNegotiable);

        Spots.Spot from = route.spots.getFrom();
        // An empty string for a primitive int field leaves the field at 0 instead of throwing.
        assertEquals("empty-string primitive keeps its default", 0, from.distance);
        assertTrue(from.estimated);
        assertFalse(route.spots.getTo().estimated);
        // The time string holds seconds and the Date holds milliseconds, so the value is
        // multiplied by 1000.
        assertEquals(1767772800000L, from.time.getTime());
        // "lng lat": the point handed on to route details
        RouteManager.RouteContext context = route.getRouteContext();
        // LatLng takes latitude first, so the two numbers of the point string swap places when
        // read.
        assertEquals(new LatLng(52.2297, 21.0122), context.fromPt);
        assertEquals(new LatLng(50.0647, 19.945), context.toPt);
    }

    @Test
    public void errorEnvelopeGivesTheMessages() {
        String json = "{\"apiRequest\":{\"status\":\"failed\",\"errors$error\":["
                + "{\"code\":406,\"message\":\"Wrong login or password\",\"type\":\"error\",\"data\":null},"
                + "{\"code\":\"\",\"message\":\"Try later\",\"type\":\"exception\"}]}}";

        EmptyResponse response = GSON.fromJson(json, EmptyResponse.class);

        assertFalse(response.isSuccess());
        assertTrue(response.hasError());
        // Every error's message is joined with a newline, in the order received, whatever its
        // type.
        assertEquals("Wrong login or password\nTry later", response.getApiStatus().getErrorsAsString());
        // An empty-string code reads as null, while the first error keeps its numeric code.
        assertNull(response.apiRequest.errors.get(1).code);
    }

    @Test
    public void upcomingTripsTakeTheClassTheirTypeNames() {
        String json = "{\"trips\":[{\"type\":\"route\",\"route\":{\"idRoute\":5}},"
                + "{\"type\":\"reservation\",\"reservation\":{}}]}";

        RideApi.UpcomingResponse response = GSON.fromJson(json, RideApi.UpcomingResponse.class);

        // The type field picks the subclass: route gives UpcomingTripRoute and reservation gives
        // UpcomingTripReservation, even when the object is empty.
        assertEquals(UpcomingTripRoute.class, response.trips.get(0).getClass());
        // A route trip's id comes from its nested idRoute.
        assertEquals(5, response.trips.get(0).getId());
        assertEquals(UpcomingTripReservation.class, response.trips.get(1).getClass());
    }

    @Test
    public void polylineAndPointsAreLngLatStrings() {
        // Points are separated by commas, and each point is a longitude, a space, then a latitude.
        Polyline line = GSON.fromJson("\"21.0122 52.2297,19.945 50.0647\"", Polyline.class);

        assertEquals(2, line.size());
        assertEquals(new LatLng(52.2297, 21.0122), line.get(0));
        assertEquals(new LatLng(50.0647, 19.945), line.get(1));
        // Writing gives back the same string, so 19.945 is written without trailing zeros.
        assertEquals("\"21.0122 52.2297,19.945 50.0647\"", GSON.toJson(line, Polyline.class));
        assertEquals("\"21.0122 52.2297\"", GSON.toJson(new LatLng(52.2297, 21.0122), LatLng.class));
    }
}
