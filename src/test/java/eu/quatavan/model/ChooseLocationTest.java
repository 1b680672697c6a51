/*
 * Walks two rows of the add-route screen through the place chooser. The first row gets a place
 * from autocomplete; the second sees that place among the recents and gets the place of a
 * simulated GPS fix. places reads every text the chooser's list shows, and pick clicks a row by
 * position and lets the result come back to the add screen.
 */
package eu.quatavan.model;

import static eu.quatavan.model.routeadd3.RouteAdd3Test.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.ChooseLocationActivity;
import eu.quatavan.R;

/**
 * Choosing a place for a route's row: an empty query lists the recent places (home first), typing
 * lists the Google places found, the GPS button puts the current position's place in the query, and
 * the chosen place goes back to the row, then among the recent ones.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseLocationTest {

    @Test
    public void placesComeFromRecentsAutocompleteAndTheCurrentPosition() throws Exception {
        Activity add = open("jan.kowalski@example.com", "haslo123");
        ViewGroup rows = add.findViewById(R.id.autocomplete_list_view);

        Activity choose = AppDriver.tap(add, rows.getChildAt(0).findViewById(R.id.autocomplete_text));
        assertEquals(ChooseLocationActivity.class, choose.getClass());
        assertEquals(List.of("Piaseczno"), places(choose));
        AppDriver.type(choose, R.id.edit, "Gd");
        AppDriver.follow(choose);
        // The typed prefix matches two places; index 1 in pick below is the second of them.
        assertEquals(List.of("Gdańsk, Polska", "Gdynia, Polska"), places(choose));
        pick(choose, 1);
        assertTrue(AppDriver.texts(add).contains("Gdynia, Polska"));

        choose = AppDriver.tap(add, rows.getChildAt(1).findViewById(R.id.autocomplete_text));
        // The place picked for the first row is now a recent one, after home.
        assertEquals(List.of("Piaseczno", "Gdynia, Polska"), places(choose));
        // Permission and an enabled GPS provider are set before the tap. The fix is simulated
        // after it, so it reaches what the tap started listening with.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) choose.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppDriver.tap(choose, R.id.btn_gps);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(54.35);
        here.setLongitude(18.65);
        shadowOf(locations).simulateLocation(here);
        AppDriver.follow(choose);
        // The fix at 54.35, 18.65 resolves to a place that fills the query and is the only row
        // listed.
        assertEquals("Gdańsk, Polska", ((android.widget.TextView) choose.findViewById(R.id.edit)).getText().toString());
        assertEquals(List.of("Gdańsk, Polska"), places(choose));
        pick(choose, 0);
        assertTrue(AppDriver.texts(add).contains("Gdańsk, Polska"));
    }

    /** The places the chooser's list shows. */
    static List<String> places(Activity choose) {
        ListView list = choose.findViewById(android.R.id.list);
        List<String> texts = new java.util.ArrayList<>();
        AppDriver.collect(list, texts);
        return texts;
    }

    static void pick(Activity choose, int position) {
        ListView list = choose.findViewById(android.R.id.list);
        // The visible child at that index is the row only while the list shows its top; the
        // position also serves as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        AppDriver.follow(choose);
    }
}
