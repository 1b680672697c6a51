/*
 * Taps the pricing card on the home screen and checks that ReimbursementActivity opens with its
 * labels. Each price is read from the text that follows its label in display order.
 */
package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The pricing card of ewa's home opens the per-trip prices of her route (8,50 zł a seat, seed.json). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ReimbursementTest {

    @Test
    public void homeCardOpensTheTripPrices() throws Exception {
        AppDriver.storeLogin("ewa.wisniewska@example.com", "haslo789");
        Activity home = AppDriver.launch();
        Activity prices = AppDriver.tapText(home, "Your price per trip on Gdańsk - Gdynia");
        assertEquals(ReimbursementActivity.class, prices.getClass());

        List<String> texts = AppDriver.texts(prices);
        assertTrue(texts.toString(), texts.containsAll(List.of("Calculated for your route Gdańsk - Gdynia",
                "Passenger", "Ride", "Driver", "Driving, per passenger")));
        // texts keeps the screen order, so the value sits at the index right after its label.
        assertEquals("8,50 zł", texts.get(texts.indexOf("Ride") + 1));
        assertEquals("8,50 zł", texts.get(texts.indexOf("Driving, per passenger") + 1));
        // The range is the seat price times one or two passengers: 8,50 zł and 2 × 8,50 = 17 zł.
        assertEquals("with 1 or 2 passengers", "8,50-17 zł", texts.get(texts.indexOf("Driving, per passenger") + 2));
    }
}
