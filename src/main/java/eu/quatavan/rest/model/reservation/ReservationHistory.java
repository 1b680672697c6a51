/*
 * One entry of a reservation's status history; getMessage turns it into a sentence, using the
 * reservation for names, initiator and room count. The wording depends on the entry's status and,
 * for waiting, accepted and declined, also on who initiated the reservation.
 */
package eu.quatavan.rest.model.reservation;

import android.content.res.Resources;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.R;
import eu.quatavan.rest.gson.SqlDateTime;

public class ReservationHistory {

	@SerializedName("id")
	public int id;
	public Reservation.Status status;
	public SqlDateTime dtChange;

	public CharSequence getMessage(ReservationAddress reservation, Resources res) {
		String s = null;
		switch (status) {
			case WAITING:
				switch (reservation.initiator) {
					case DRIVER:
						s = res.getString(R.string.reservation_waiting_passenger_2).replace("[driver]", reservation.driver.display).replace("[passenger]", reservation.passenger.display);
						break;
					case PASSENGER:
						s = res.getString(R.string.reservation_waiting_driver_2).replace("[driver]", reservation.driver.display).replace("[passenger]", reservation.passenger.display);
						break;
				}
				// Seats beyond the first are appended, e.g. 3 rooms gives a suffix of (+2 followed
				// by the plural word for 2 seats).
				if (reservation.rooms > 1) {
					int seats = reservation.rooms - 1;
					s += " (+" + seats + " " + res.getQuantityString(R.plurals.seats, seats) + ")";
				}
				break;
			case ACCEPTED:
				switch (reservation.initiator) {
					case DRIVER:
						// A driver-initiated reservation picks the passenger-side text and vice
						// versa; these cases return directly instead of assigning s.
						return res.getString(R.string.passenger_has_accepted_reservation);
					case PASSENGER:
						return res.getString(R.string.driver_has_accepted_reservation);
				}
				// fall through
			case DECLINED:
				switch (reservation.initiator) {
					case DRIVER:
						return res.getString(R.string.passenger_has_declined_reservation);
					case PASSENGER:
						return res.getString(R.string.driver_has_declined_reservation);
				}
				// fall through
			case DRIVER_CANCELLED:
				s = res.getString(R.string.driver_has_canceled_reservation);
				break;
			case PASSENGER_CANCELLED:
				s = res.getString(R.string.passenger_has_cancelled_reservation);
				break;
			case CANCELLED:
			case EXPIRED:
				// CANCELLED and EXPIRED share one branch that only chooses the resource id.
				int textRes = status == Reservation.Status.EXPIRED ? R.string.reservation_expired : R.string.reservation_cancelled;
				s = res.getString(textRes);
				break;
		}
		return s;
	}
}
