/*
 * Checks the SDK's geometry and messaging rules under Robolectric. It covers distances between
 * points and how they are formatted, a polyline's nearest vertex, longest step and bounds, and a
 * route's pickup radius. It also covers the polyline encoding, which MQTT topic yields a
 * reservation, and the null-safe Utility helpers. Each test builds its own values from three fixed
 * points.
 */
package eu.quatavan.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.quatavan.sdk.api.provider.MqttResponse;
import eu.quatavan.sdk.api.response.ReservationResponse;
import eu.quatavan.sdk.model.SdkLonLat;
import eu.quatavan.sdk.model.SdkPolyline;
import eu.quatavan.sdk.model.SdkRoute;
import eu.quatavan.sdk.util.Utility;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * The rules the SDK's tracking and requests rest on: distances between points, the nearest point of
 * a way and whether the way passes a pickup, the encoded way sent to the server, the topic a
 * booking comes on, and the null-safe helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    /**
     * SdkLonLat takes longitude first, then latitude; the three points serve both as polyline
     * vertices and as distance ends.
     */
    private static final SdkLonLat WARSZAWA = new SdkLonLat(21.0122, 52.2297);
    private static final SdkLonLat LODZ = new SdkLonLat(19.4560, 51.7592);
    private static final SdkLonLat KRAKOW = new SdkLonLat(19.9450, 50.0647);

    @Test
    public void distancesAreMetresOnTheEarth() {
        // The distance is in metres; the 1,000 m tolerance around 252 km leaves room for the exact
        // earth formula.
        assertEquals(252_000, WARSZAWA.distance(KRAKOW), 1_000);
        assertEquals(WARSZAWA.distance(KRAKOW), KRAKOW.distance(WARSZAWA), 0.001);
        assertEquals(0, LODZ.distance(new SdkLonLat(19.4560, 51.7592)), 0.001);
        // The Polish default locale writes decimals with a comma, yet the string keeps dots and
        // five decimals, so this format does not follow the default locale.
        Locale.setDefault(new Locale("pl", "PL"));
        assertEquals("21.01220 52.22970", WARSZAWA.toLonLatString());
    }

    @Test
    public void wayFindsItsNearestPointAndPassesPickupsWithin300Metres() {
        SdkPolyline way = new SdkPolyline(Arrays.asList(WARSZAWA, LODZ, KRAKOW));
        // (19.5, 51.7) lies a few kilometres from Łódź and far from the other two points, so that
        // vertex's index, 1, comes back.
        assertEquals(1, way.getNearestTo(new SdkLonLat(19.5, 51.7)));
        assertEquals(2, way.getNearestTo(new SdkLonLat(19.9, 49.5)));
        // With two identical vertices the distances are equal, and the earlier index is kept.
        assertEquals("the first of equally near points", 0, new SdkPolyline(Arrays.asList(LODZ, LODZ)).getNearestTo(KRAKOW));
        // The Łódź–Kraków step is longer than the Warszawa–Łódź step, so it is the maximum.
        assertEquals(LODZ.distance(KRAKOW), way.getMaxPointDistance(), 0.001);
        // NE takes the largest longitude and latitude and SW the smallest. Warszawa holds both
        // maxima, while SW mixes Łódź's longitude with Kraków's latitude.
        assertEquals("21.01220 52.22970", way.getBoundsNE().toLonLatString());
        assertEquals("19.45600 50.06470", way.getBoundsSW().toLonLatString());

        SdkRoute route = new SdkRoute("Warszawa", "Kraków", way, 290000, 10800, 3, 0);
        // 0.0026° of latitude is about 289 m and 0.0030° about 334 m, so the pickup radius lies
        // between the two, around 300 m.
        assertTrue(route.passesNearPoint(new SdkLonLat(19.4560, 51.7592 + 0.0026)));
        assertFalse(route.passesNearPoint(new SdkLonLat(19.4560, 51.7592 + 0.0030)));
    }

    @Test
    public void wayIsSentInGooglesEncodedPolylineFormat() {
        SdkPolyline way = new SdkPolyline(Arrays.asList(new SdkLonLat(-120.2, 38.5), new SdkLonLat(-120.95, 40.7),
                new SdkLonLat(-126.453, 43.252)));
        // The points go in as longitude, latitude. The expected string equals the one PolylineTest
        // expects for the same coordinates given latitude first, so encode puts latitude first.
        assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", way.encode());
    }

    @Test
    public void bookingsComeOnTheDriversReservationTopicOnly() {
        byte[] booking = "<reservation><idReservation>4</idReservation><rooms>2</rooms></reservation>".getBytes(StandardCharsets.UTF_8);
        // For this exact topic the XML payload is parsed into a ReservationResponse.
        assertEquals(4, ((ReservationResponse) MqttResponse.handle("otodojazd/sdk/1f/reservation", booking)).idReservation);
        // Topic matching is case-sensitive: one upper-case letter gives null rather than an
        // exception.
        assertNull(MqttResponse.handle("otodojazd/sdk/1F/reservation", booking));
        // A trailing extra level also gives null, so the topic is matched whole, not by prefix.
        assertNull(MqttResponse.handle("otodojazd/sdk/1f/reservation/extra", booking));
    }

    @Test
    public void utilityComparesNullsAndJoins() {
        assertTrue(Utility.areObjectsEqual(null, null));
        assertFalse(Utility.areObjectsEqual(null, "a"));
        assertFalse(Utility.areObjectsEqual("a", null));
        assertTrue(Utility.areObjectsEqual(7, 7));
        assertTrue(Utility.isNullOrEmpty(null));
        assertTrue(Utility.isNullOrEmpty(""));
        // A single space counts as non-empty, so the value is not trimmed.
        assertFalse(Utility.isNullOrEmpty(" "));
        // The separator goes only between elements, never at the ends.
        assertEquals("Main St, Berlin", Utility.implode(", ", new Object[]{"Main St", "Berlin"}));
    }
}
