/*
 * Adds the driver and passenger users to a reservation and builds status wording for a particular
 * viewer. getStatusText picks its text by status, initiator and the viewer's role. getContextText
 * reuses it except in two cases: a WAITING reservation the viewer can accept, and an ACCEPTED one.
 * In those cases it names the other party and, for ACCEPTED, counts extra seats.
 */
package eu.quatavan.rest.model.reservation;

import android.content.res.Resources;

import eu.quatavan.R;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.common.User;

import java.util.Locale;

public class ReservationUsers extends Reservation {

	public User driver;
	public User passenger;

	public User getUser(Role role) {
		switch (role) {
			case DRIVER:
				return driver;
			case PASSENGER:
				return passenger;
			default:
				throw new IllegalArgumentException("Unsupported role");
		}
	}

	public String getStatusText(Resources res, int idUser) {
		String text = null;
		switch (status) {
			case WAITING:
				// The viewer may accept, so the text names the initiator, e.g. a passenger viewing
				// a driver-initiated request sees the driver's name in place of [user]; otherwise
				// a waiting-for text is shown.
				if (canByAcceptedBy(idUser)) {
					switch (initiator) {
						case DRIVER:
							text = res.getString(R.string.reservation_waiting_passenger).replace("[user]", driver.display);
							break;
						case PASSENGER:
							text = res.getString(R.string.reservation_waiting_driver).replace("[user]", passenger.display);
							break;
					}
				}
				else {
					switch (initiator) {
						case DRIVER:
							text = res.getString(R.string.reservation_set_waiting_for_passenger);
							break;
						case PASSENGER:
							text = res.getString(R.string.reservation_set_waiting_for_driver);
							break;
					}
				}
				break;
			case ACCEPTED:
				text = res.getString(R.string.reservation_accepted);
				break;
			case DECLINED:
				// The text names the party that did not initiate, e.g. the passenger's name for a
				// driver-initiated reservation.
				switch (initiator) {
					case DRIVER:
						text = res.getString(R.string.reservation_status_declined, passenger.display);
						break;
					case PASSENGER:
						text = res.getString(R.string.reservation_status_declined, driver.display);
						break;
				}
				break;
			case DRIVER_CANCELLED:
				// idUser must be the driver or the passenger: getRole returns null for anyone
				// else, and switching on null throws a NullPointerException. The same holds for
				// the other getRole switches.
				switch (getRole(idUser)) {
					case DRIVER:
						text = res.getString(R.string.reservation_cancelled_by_you);
						break;
					case PASSENGER:
						text = res.getString(R.string.reservation_cancelled_by, driver.display);
						break;
				}
				break;
			case PASSENGER_CANCELLED:
				switch (getRole(idUser)) {
					case DRIVER:
						text = res.getString(R.string.reservation_cancelled_by, passenger.display);
						break;
					case PASSENGER:
						text = res.getString(R.string.reservation_cancelled_by_you);
						break;
				}
				break;
			case CANCELLED:
				text = res.getString(R.string.reservation_cancelled);
				break;
			case EXPIRED:
				text = res.getString(R.string.reservation_status_expired);
				break;
		}
		return text;
	}

	public String getContextText(Resources resources, int idUser) {
		String text = null;
		switch (status) {
			case WAITING:
				if (canByAcceptedBy(idUser)) {
					switch (initiator) {
						case DRIVER:
							text = resources.getString(R.string.reservation_waiting_for_accept, driver.display);
							break;
						case PASSENGER:
							text = resources.getString(R.string.reservation_waiting_for_accept, passenger.display);
							break;
					}
					break;
				}
				// fall through to default
			default:
				text = getStatusText(resources, idUser);
				break;
			case ACCEPTED:
				switch (getRole(idUser)) {
					case DRIVER:
						text = resources.getString(R.string.reservation_is_your_passenger, passenger.display);
						break;
					case PASSENGER:
						text = resources.getString(R.string.reservation_going_with, driver.display);
						break;
				}
				// Seats beyond the first are appended using the default locale, e.g. rooms 3 gives
				// (+2 followed by the plural word for two seats).
				if (rooms > 1)
					text += String.format(Locale.getDefault(), " (+%d %s)", rooms - 1, resources.getQuantityString(R.plurals.seats, rooms - 1));
				break;
		}
		return text;
	}

}
