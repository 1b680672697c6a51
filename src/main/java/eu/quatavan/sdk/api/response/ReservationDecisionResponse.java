/*
 * Reply that carries only a reservation id beyond the base fields.
 */
package eu.quatavan.sdk.api.response;

import com.google.api.client.util.Key;

public class ReservationDecisionResponse extends BaseApiResponse
{
	private static final long	serialVersionUID	= -6900984799354780372L;
	
	@Key
	public int					idReservation;
}
