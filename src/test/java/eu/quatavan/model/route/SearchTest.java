package eu.quatavan.model.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.OtherDevice;
import eu.quatavan.R;
import eu.quatavan.RouteDetailsActivity;
import eu.quatavan.SearchListActivity;

/**
 * Searching from the menu: the passenger picks where from and where to, the list shows the rides
 * that pass there in that order, and a tap opens the ride's details.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void passengerFindsARideAlongTheWayAndOpensIt() throws Exception {
        OtherDevice jan = new OtherDevice("jan.kowalski@example.com", "haslo123");
        jan.offerRide(LocalDate.now().plusDays(1), null, 3);
        // the same way a day ago: no trip to come
        jan.call("/api/rest/v2/route/add-route", "gis[from][result]", "Legionowo, Polska", "gis[from][point]", "20.9261 52.401",
                "gis[to][result]", "Piaseczno, Polska", "gis[to][point]", "21.0239 52.0814", "gis[distance]", "36400",
                "gis[duration]", "2620", "type", "vehicle", "dateType", "periodic", "days", "127",
                "tStart", "07:00:00", "tEnd", "07:44:00", "rooms", "2", "price", "15");

        Activity search = search("anna.nowak@example.com", "haslo456", "Warsz", "Legion");

        // the ride from Piaseczno passes Warszawa, then Legionowo; the one back does not go that way
        RecyclerView list = search.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        List<String> texts = AppDriver.texts(search);
        assertTrue(texts.toString(), texts.containsAll(List.of("Jan K.", "Warszawa, Polska", "Legionowo, Polska", "11 zł")));

        Activity details = AppDriver.tap(search, list.getChildAt(0));
        assertEquals(RouteDetailsActivity.class, details.getClass());
        assertEquals("Warszawa > Legionowo", ((androidx.appcompat.app.AppCompatActivity) details).getSupportActionBar().getSubtitle());

        // clearing where to leaves no way to search along, and so no list
        AppDriver.tap(search, R.id.search_list_place_b_btn_clear);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Starts the app logged in, opens search from the side menu and picks from and to by typing. */
    public static Activity search(String email, String password, String from, String to) throws Exception {
        AppDriver.storeLogin(email, password);
        Activity home = AppDriver.launch();
        shadowOf(home).clickMenuItem(android.R.id.home);
        AppDriver.follow(home);
        Activity search = AppDriver.tap(home, R.id.menu_btnSearch);
        assertEquals(SearchListActivity.class, search.getClass());
        choose(search, R.id.search_list_place_a_text, from);
        choose(search, R.id.search_list_place_b_text, to);
        return search;
    }

    /** Opens the location chooser from the field, types the text and takes the first place offered. */
    private static void choose(Activity search, int field, String text) {
        Activity choose = AppDriver.tap(search, field);
        AppDriver.type(choose, R.id.edit, text);
        AppDriver.follow(choose);
        ListView places = choose.findViewById(android.R.id.list);
        assertFalse(places.getAdapter().isEmpty());
        places.performItemClick(places.getChildAt(0), 0, 0);
        assertEquals(search, AppDriver.follow(choose));
    }
}
