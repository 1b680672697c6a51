/*
 * Checks reservation rules on ReservationUsers objects built in memory, with driver id 1 and
 * passenger id 2. The rules cover who may accept a waiting request and the status and context
 * texts each side reads from the app's English resources. They also cover which statuses allow
 * cancelling, and how ReservationContext derives its date type and search type from the fields
 * that are set. The reservation helper builds each case from a status, the side that asked and a
 * seat count.
 */
package eu.quatavan.rest.model.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import eu.quatavan.model.reservation.ReservationManager;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.common.SearchType;
import eu.quatavan.rest.model.common.User;
import eu.quatavan.rest.model.route.Route;

/**
 * The rules the reservation screens rest on: who may answer a request, what each side reads about
 * it in each state, when it can still be cancelled, and what a booking asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class ReservationRulesTest {

    /**
     * These are user ids, not roles: the methods under test take an id and match it against
     * idDriver and idPassenger.
     */
    private static final int DRIVER = 1;
    private static final int PASSENGER = 2;

    @Test
    public void onlyTheSideThatDidNotAskAnswersAWaitingRequest() {
        ReservationUsers asked = reservation(Reservation.Status.WAITING, Role.PASSENGER, 1);
        // A passenger's request waits on the driver. The passenger who asked and an unrelated id
        // (3) cannot accept it, and once it is accepted nobody can.
        assertTrue(asked.canByAcceptedBy(DRIVER));
        assertFalse(asked.canByAcceptedBy(PASSENGER));
        assertFalse(asked.canByAcceptedBy(3));
        assertTrue(reservation(Reservation.Status.WAITING, Role.DRIVER, 1).canByAcceptedBy(PASSENGER));
        assertFalse(reservation(Reservation.Status.ACCEPTED, Role.PASSENGER, 1).canByAcceptedBy(DRIVER));
    }

    @Test
    public void eachSideReadsTheStateFromItsOwnPlace() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        ReservationUsers waiting = reservation(Reservation.Status.WAITING, Role.PASSENGER, 1);
        // The same waiting request asks the driver to act and tells the passenger to wait, with
        // the other side's display name filled in.
        assertEquals("Anna N. is waiting for your confirmation", waiting.getContextText(res, DRIVER));
        assertEquals("Waiting for the driver to confirm", waiting.getContextText(res, PASSENGER));
        ReservationUsers accepted = reservation(Reservation.Status.ACCEPTED, Role.PASSENGER, 3);
        // rooms 3 shows as "+2 seats", one fewer than rooms.
        assertEquals("You are riding with Jan K. (+2 seats)", accepted.getContextText(res, PASSENGER));
        assertEquals("Anna N. is your passenger (+2 seats)", accepted.getContextText(res, DRIVER));
        ReservationUsers cancelled = reservation(Reservation.Status.DRIVER_CANCELLED, Role.PASSENGER, 1);
        // A cancellation by the driver names the driver to the passenger and reads "by you" to the
        // driver, so the text depends on both who cancelled and who reads it.
        assertEquals("Cancelled by Jan K.", cancelled.getContextText(res, PASSENGER));
        assertEquals("Cancelled by you", cancelled.getContextText(res, DRIVER));
        assertEquals("Declined by Jan K.", reservation(Reservation.Status.DECLINED, Role.PASSENGER, 1).getStatusText(res, PASSENGER));
    }

    @Test
    public void onlyAWaitingOrAcceptedReservationCanBeCancelled() {
        // Walks every status value, so any status other than WAITING or ACCEPTED must report that
        // it cannot be cancelled; the status name is the failure message.
        for (Reservation.Status status : Reservation.Status.values()) {
            assertEquals(status.name(), status == Reservation.Status.WAITING || status == Reservation.Status.ACCEPTED,
                    reservation(status, Role.PASSENGER, 1).canBeCancelled());
        }
    }

    @Test
    public void aBookingAsksForItsDaysOverItsDateAndForItsPartOfTheWay() {
        ReservationManager.ReservationContext booking = new ReservationManager.ReservationContext();
        // With neither a date nor days set, the date type is null.
        assertNull(booking.getDateType());
        booking.date = new Date();
        assertEquals(Route.DateType.SET, booking.getDateType());
        booking.days = 0b11111;
        // A nonzero days mask wins over the date already set and gives PERIODIC.
        assertEquals(Route.DateType.PERIODIC, booking.getDateType());

        assertEquals(SearchType.NO_SEARCH, booking.getSearchType());
        booking.from = "Warszawa, Polska";
        booking.fromPt = new com.google.android.gms.maps.model.LatLng(52.2297, 21.0122);
        // A place counts only together with its point: from plus fromPt gives POINT_FROM, and
        // ROUTE needs toPt as well as to.
        assertEquals(SearchType.POINT_FROM, booking.getSearchType());
        booking.to = "Legionowo, Polska";
        assertEquals("a place without its point is no place", SearchType.POINT_FROM, booking.getSearchType());
        booking.toPt = new com.google.android.gms.maps.model.LatLng(52.401, 20.9261);
        assertEquals(SearchType.ROUTE, booking.getSearchType());
    }

    /**
     * Sets both the ids and the User objects, since acceptance is checked by id and the texts show
     * display names.
     */
    private static ReservationUsers reservation(Reservation.Status status, Role initiator, int rooms) {
        ReservationUsers r = new ReservationUsers();
        r.idDriver = DRIVER;
        r.idPassenger = PASSENGER;
        r.driver = user(DRIVER, "Jan K.");
        r.passenger = user(PASSENGER, "Anna N.");
        r.status = status;
        r.initiator = initiator;
        r.rooms = rooms;
        return r;
    }

    private static User user(int id, String display) {
        User u = new User();
        u.idUser = id;
        u.display = display;
        return u;
    }
}
