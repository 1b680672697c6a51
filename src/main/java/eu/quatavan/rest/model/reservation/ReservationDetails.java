/*
 * Extends the address-bearing reservation with the price and route spots the server returns, and
 * derives display text and figures from them. Term and conversation context come from spots rather
 * than the inherited addresses. The title is built from string resources by status and initiator.
 * Driver savings are derived from price, rooms and the date setup.
 */
package eu.quatavan.rest.model.reservation;

import android.content.res.Resources;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.R;
import eu.quatavan.base.IocApplication;
import eu.quatavan.model.conversation.ConversationManager;
import eu.quatavan.rest.model.common.Price;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.Route;

public class ReservationDetails extends ReservationAddress {

	public CharSequence getTerm(boolean withTime) {
		String dateString;
		// Periodic reservations (days above zero) show their day count; otherwise the FROM spot's
		// time is rendered as a relative date.
		if (this.days != null && this.days > 0)
			dateString = DateUtils.daysToString(this.days);
		else
			dateString = (String) DateUtils.getRelativeDateString(this.spots.getSpot(Spots.Spot.SpotType.FROM).time.getTime(), true);

		// With withTime, the FROM spot's time in OTO_TIME form is appended after a comma.
		if (withTime)
			dateString += ", " + DateUtils.format(DateUtils.Format.OTO_TIME, this.spots.getSpot(Spots.Spot.SpotType.FROM).time);

		return dateString;
	}

	@Override
	public ConversationManager.ConversationContext getConversationContext(Role role) {
		ConversationManager.ConversationContext context = new ConversationManager.ConversationContext();
		context.idUserTo = getUser(role).idUser;
		context.idRoute = idRoute;
		// Unlike the inherited version, from and to come from the START and END spots, not from
		// addressFrom and addressTo.
		context.from = spots.getSpot(Spots.Spot.SpotType.START).address.getAddress();
		context.to = spots.getSpot(Spots.Spot.SpotType.END).address.getAddress();
		context.fromPt = spots.getSpot(Spots.Spot.SpotType.START).address.point;
		context.toPt = spots.getSpot(Spots.Spot.SpotType.END).address.point;
		return context;
	}

	@SerializedName("price")
	public Price price;

	@SerializedName("spots")
	public Spots spots;

	public String getTitle() {
		String s = "";
		Resources res = IocApplication.getAppContext().getResources();
		switch (status) {
			case WAITING:
				// Both WAITING branches return directly with [driver] and [passenger] replaced;
				// any other initiator breaks out and the method returns the empty string.
				switch (initiator) {
					case DRIVER:
						return res.getString(R.string.reservation_waiting_passenger_2).replace("[driver]", driver.display).replace("[passenger]", passenger.display);
					case PASSENGER:
						return res.getString(R.string.reservation_waiting_driver_2).replace("[driver]", driver.display).replace("[passenger]", passenger.display);
				}
				break;
			case DECLINED:
				s = res.getString(R.string.reservation_status_declined, driver.display);
				break;
			case DRIVER_CANCELLED:
				s = res.getString(R.string.reservation_status_driver_cancelled, driver.display);
				break;
			case PASSENGER_CANCELLED:
				s = res.getString(R.string.reservation_status_passenger_cancelled, passenger.display);
				break;
			case CANCELLED:
				s = res.getString(R.string.reservation_status_cancelled);
				break;
			case EXPIRED:
				s = res.getString(R.string.reservation_status_expired);
				break;
			// ACCEPTED has no case of its own and lands here. One room uses the singular text;
			// otherwise the count and the plural word for seats are passed, e.g. 3 rooms.
			default:
				s = rooms == 1
						? res.getString(R.string.reservation_status_set_room, passenger.display)
						: res.getString(R.string.reservation_status_set_rooms, passenger.display, rooms, res.getQuantityString(R.plurals.seats, rooms));
				break;
		}
		return s;
	}

	public int getDriverSavings() {
		// Per-trip savings are price times rooms, e.g. 3.5 × 2 = 7.0. When days is set and both
		// range dates exist, this is multiplied by the days between them, e.g. 10 days gives 70.0.
		// When days is set without a full range, the yearly estimate is used; when days is null,
		// the per-trip value stays. The result is rounded up, so 7.2 becomes 8.
		float savings = price.price * rooms;
		if (days != null) {
			if (dateFrom != null && dateTo != null)
				savings *= DateUtils.daysBetween(dateTo, dateFrom);
			else
				savings = Route.getDriverSavingsYearly(savings, days);
		}
		return (int) Math.ceil(savings);
	}
}
