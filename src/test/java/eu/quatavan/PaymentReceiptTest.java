/*
 * Plays a settled ride for the logged-in passenger: PastRide.make books a seat, gets it accepted
 * and waits until the trip has ended. The test then opens the receipt from its notification, rates
 * the driver five stars with a comment and checks the rating and both wallet balances in the
 * server's stored state.
 */
package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The receipt of a ride that the server settled, opened from its push, and rating the driver from it. */
@RunWith(RobolectricTestRunner.class)
public class PaymentReceiptTest {

    @Test
    public void receiptShowsThePaidRideAndRatesTheDriver() throws Exception {
        AppDriver.storeLogin("anna.nowak@example.com", "haslo456");
        Activity home = AppDriver.launch();
        // Launch comes first, so the app is already running when the ride's pushes arrive.
        int idReservation = PastRide.make();

        // openNotification checks for the notification with this title up to ten times, following
        // the activity between tries, then fires its content intent.
        Activity receipt = PastRide.openNotification(home, "Rozliczenie przejazdu");
        assertEquals(PaymentReceiptActivity.class, receipt.getClass());
        // The "12 zł" matches the price of 12 that PastRide.make sets on the route.
        assertTrue(AppDriver.texts(receipt).toString(), AppDriver.texts(receipt).containsAll(List.of("Jan K.", "Driver", "You paid\n12 zł",
                "Piaseczno, Polska\nWarszawa, Polska", receipt.getString(R.string.rate_your_driver))));
        AppDriver.tap(receipt, R.id.rating_star5);
        AppDriver.type(receipt, R.id.rating_comment, "Super.");
        AppDriver.tap(receipt, R.id.rating_btn_save);

        assertTrue(AppDriver.texts(receipt).contains(receipt.getString(R.string.rating_has_been_set)));
        JsonObject stored = AppDriver.server().stored();
        JsonObject rating = stored.getAsJsonArray("ratings").get(0).getAsJsonObject();
        // The stored rating must point at the reservation, go from user 2 to user 1, and carry 5
        // and the comment.
        assertEquals(idReservation + " 2 1 5 Super.", rating.get("idReservation") + " " + rating.get("idUserFrom") + " " + rating.get("idUserTo")
                + " " + rating.get("rate") + " " + rating.get("comment").getAsString());
        // After settlement the ride's price of 12 has left the first stored wallet (-12.0) and
        // reached the second (12.0).
        assertEquals("-12.0 12.0", stored.getAsJsonArray("wallets").get(0).getAsJsonObject().get("balance") + " "
                + stored.getAsJsonArray("wallets").get(1).getAsJsonObject().get("balance"));
    }
}
