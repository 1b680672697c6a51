/*
 * Response to a reserve call, adding the new reservation's id to whatever BaseApiResponse holds.
 */
package eu.quatavan.model.reservations.api;

import com.google.api.client.util.Key;

import eu.quatavan.api.BaseApiResponse;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ReserveResponse extends BaseApiResponse implements Serializable
{
    private static final long serialVersionUID = -2472150219411069931L;
    @Key public int idReservation;
}
