/*
 * Query contract shared by ReservationList and ReservationSparseArray, for finding reservations by
 * status, recency or a user's role.
 */
package eu.quatavan.lib.reservation;

import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.reservation.Reservation;

import java.util.List;

public interface ReservationStorage<T extends Reservation> extends Iterable<T> {
    T getOneByStatus(Reservation.Status status);
    List<T> getAllByStatus(Reservation.Status status);
    T getNewest();
    T getNewest(Reservation.Status filterStatus);
    List<T> getAllByRole(int userId, Role role);
}
