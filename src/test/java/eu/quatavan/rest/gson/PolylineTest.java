package eu.quatavan.rest.gson;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The encoded polyline form that Google's directions answers carry (read by EncPolylineAdapter). */
public class PolylineTest {

    @Test
    public void encodedPolylineRoundTrips() {
        // the algorithm's published example: negative values, several chunks, deltas between points
        List<LatLng> points = Arrays.asList(
                new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453));
        String encoded = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";

        assertEquals(encoded, Polyline.encode(points));
        assertEquals(points, Polyline.decode(encoded));
        // rounded to 1e-5 degrees
        assertEquals(new LatLng(52.52001, 13.40495),
                Polyline.decode(Polyline.encode(Arrays.asList(new LatLng(52.520008, 13.404954)))).get(0));
    }
}
