/*
 * Reply to adding a route, with route ids and the pending reservations bound to repeated "item"
 * elements. Each reservation reuses the Partial and User types from ReservationResponse.
 */
package eu.quatavan.sdk.api.response;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class RouteAddResponse extends BaseApiResponse
{
	private static final long	serialVersionUID	= -397509137563292053L;
	@Key
	public int					idRoute;
	@Key
	public int					idRouteGis;
	@Key("item")
	public List<Reservation>	pendingReservations;

	public static class Reservation implements Serializable
	{
		private static final long	serialVersionUID	= 9029718646129499448L;

		@Key
		public int					idReservation;
		@Key
		public ReservationResponse.Partial	partial;
		@Key
		public ReservationResponse.User		passenger;
	}
}
