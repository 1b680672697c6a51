package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.util.List;

/**
 * A member of a carnet that pays its members (anna, Biuro Centrum in seed.json) offers a ride at 20 zł:
 * her home card and the per-trip prices show what the carnet pays (5 zł back to a passenger, who pays
 * a 1 zł fee; 3 zł to the driver per passenger).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CarnetReimbursementTest {

    @Test
    public void carnetMemberSeesWhatHerCarnetPays() throws Exception {
        new OtherDevice("anna.nowak@example.com", "haslo456").offerRide(LocalDate.now().plusDays(1), null, 3);
        AppDriver.storeLogin("anna.nowak@example.com", "haslo456");
        Activity home = AppDriver.launchHome();
        assertTrue(AppDriver.texts(home).toString(), AppDriver.texts(home).containsAll(List.of("23 zł\nwith 1 passenger",
                "46 zł\nwith 2 passengers", "16 zł\nper trip", "You get special prices as an employee of Biuro Centrum.")));

        Activity prices = AppDriver.tapText(home, "Your price per trip on Piaseczno - Legionowo");
        assertEquals(ReimbursementActivity.class, prices.getClass());
        List<String> texts = AppDriver.texts(prices);
        assertTrue(texts.toString(), texts.contains("Biuro Centrum helps its employees save even more on shared rides."));
        assertEquals(List.of("Ride", "20 zł", "Service fee", "1 zł", "Company reimbursement", "-5 zł", "16 zł"),
                texts.subList(texts.indexOf("Ride"), texts.indexOf("Ride") + 7));
        assertEquals(List.of("Driving, per passenger", "20 zł", "Company bonus", "3 zł", "23-46 zł"),
                texts.subList(texts.indexOf("Driving, per passenger"), texts.indexOf("Driving, per passenger") + 5));
    }
}
