/*
 * Adds pickup and drop-off addresses and a caption to a reservation with its users. It uses them
 * to build a conversation context and to match the reservation against a route context. Matching
 * always requires the same route id; the user-aware overload also checks the driver and passenger
 * ids.
 */
package eu.quatavan.rest.model.reservation;

import eu.quatavan.model.conversation.ConversationManager;
import eu.quatavan.model.route.RouteManager;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.common.Role;

public class ReservationAddress extends ReservationUsers {

	private static final boolean MATCH_RESERVATION_LOCATIONS = false;
	private static final boolean MATCH_RESERVATION_POINTS = false;
	private static final float RESERVATION_POINTS_WITHIN_METERS = 1000;

	public Address addressFrom;
	public Address addressTo;

	public String caption;

	public ConversationManager.ConversationContext getConversationContext(Role role) {
		ConversationManager.ConversationContext context = new ConversationManager.ConversationContext();
		context.idUserTo = getUser(role).idUser;
		context.idRoute = idRoute;
		context.from = addressFrom.full;
		context.fromPt = addressFrom.point;
		context.to = addressTo.full;
		context.toPt = addressTo.point;
		return context;
	}

	public boolean isMatch(RouteManager.RouteContext context) {
		return context.idRoute == idRoute;
	}

	public boolean isMatch(RouteManager.RouteContext context, int idUser, int idUserFrom, boolean strict) {
		// Strict mode requires driver == idUser and passenger == idUserFrom; loose mode accepts
		// the two ids in either order. Example: with driver 5 and passenger 9, idUser 9 and
		// idUserFrom 5 fail strict but pass loose.
		boolean isMatchUser = strict
				? driver.idUser == idUser
				  && passenger.idUser == idUserFrom
				: (driver.idUser == idUser || driver.idUser == idUserFrom)
				  && (passenger.idUser == idUser || passenger.idUser == idUserFrom);
		return isMatchUser && isMatch(context);
	}

}
