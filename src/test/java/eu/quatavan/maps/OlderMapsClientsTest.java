package eu.quatavan.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.quatavan.AppDriver;
import eu.quatavan.maps.directions.data.DirectionsResult;
import eu.quatavan.maps.directions.data.DirectionsRoute;
import eu.quatavan.maps.places.data.AutoCompletePlacesList;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The older clients of Google's web APIs against the maps API the app's settings name: directions
 * with a stopover come as one leg per part and a path from the origin to the destination; places
 * are completed from what was typed, its accents dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderMapsClientsTest {

    @Test
    public void directionsAndPlaceCompletions() throws Exception {
        AppDriver.server();
        DirectionsResult directions = new GoogleDirections().getDirections(new LatLng(52.2297, 21.0122),
                new LatLng(50.0647, 19.945), List.of(new LatLng(51.7592, 19.456)));
        assertEquals("OK", directions.status);
        DirectionsRoute route = directions.routes.get(0);
        assertEquals(2, route.legs.size());
        assertEquals("Łódź, Polska", route.legs.get(0).end_address);
        assertTrue(route.legs.get(0).distance.value + route.legs.get(1).distance.value > 250_000);
        List<LatLng> path = GoogleDirections.decodePolyline(route.overviewPolyline.points);
        assertEquals(52.2297, path.get(0).latitude, 0.00001);
        assertEquals(19.945, path.get(path.size() - 1).longitude, 0.00001);

        AutoCompletePlacesList places = new GooglePlaces().autocomplete("Łódź");
        assertEquals("OK", places.status);
        assertEquals(List.of("Łódź, Polska"), places.predictions.stream().map(p -> p.description).collect(Collectors.toList()));
    }
}
