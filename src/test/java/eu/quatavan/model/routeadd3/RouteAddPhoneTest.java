package eu.quatavan.model.routeadd3;

import static eu.quatavan.model.routeadd3.RouteAdd3Test.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.quatavan.AppDriver;
import eu.quatavan.FillPhoneActivity;
import eu.quatavan.R;
import eu.quatavan.UpcomingTripsActivity;

/**
 * A user without a phone who publishes a route, in the wizard or on the single-screen route add, is
 * sent to fill it in first; nothing is published then.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteAddPhoneTest {

    @Test
    public void aUserWithoutAPhoneIsSentToFillItBeforePublishing() throws Exception {
        // a member of carnet 1, registered through the server's own endpoint, without a phone
        AppDriver.call(null, null, "/biuro-centrum/api/rest/v2/auth/register",
                "name", "Ewa", "surname", "Lis", "email", "ewa.lis@biuro.example.com", "password", "haslo789");
        Activity add = open("ewa.lis@biuro.example.com", "haslo789");
        route(add, "Łód", "Warsz");
        AppDriver.tap(add, R.id.btn_next);
        AppDriver.tap(add, R.id.option_periodic_container);
        AppDriver.tap(add, R.id.there_days_day_5);
        AppDriver.tap(add, R.id.there_time);
        save(add);
        AppDriver.tap(add, R.id.btn_next);
        AppDriver.tap(add, R.id.btn_next);

        Activity fill = AppDriver.tap(add, R.id.btn_next);
        assertEquals(FillPhoneActivity.class, fill.getClass());
        fill.onBackPressed();
        assertEquals(add, AppDriver.follow(fill));

        // the single-screen route add asks the same
        add.startActivity(new Intent(add, UpcomingTripsActivity.class));
        Activity add2 = AppDriver.tap(AppDriver.follow(add), R.id.upcoming_no_trips_btn);
        choose(add2, add2.findViewById(R.id.route_add_place_a_text), "Łód");
        choose(add2, add2.findViewById(R.id.route_add_place_b_text), "Warsz");
        AppDriver.tap(add2, ((RecyclerView) add2.findViewById(R.id.route_add_list_term)).getChildAt(5));
        assertEquals(FillPhoneActivity.class, AppDriver.tap(add2, R.id.route_add_btn_publish).getClass());
        assertEquals(0, routes().size());
    }
}
