/*
 * Response to a manage call: besides whatever BaseApiResponse holds, it exposes the reservation
 * status that the parser reads from the status key.
 */
package eu.quatavan.model.reservations.api;

import com.google.api.client.util.Key;

import eu.quatavan.api.BaseApiResponse;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ManageResponse extends BaseApiResponse implements Serializable
{
    private static final long serialVersionUID = -2472150219411069931L;
    @Key public Reservation.ReservationStatus status;
}
