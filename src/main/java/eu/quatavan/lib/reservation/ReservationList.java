/*
 * Keeps reservations in an ArrayList and answers ReservationStorage queries with linear scans in
 * list order, so which element is returned first, and how ties are broken, depends on insertion
 * order.
 */
package eu.quatavan.lib.reservation;

import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.reservation.Reservation;

import java.util.ArrayList;
import java.util.List;

public class ReservationList<T extends Reservation>
        extends ArrayList<T>
        implements ReservationStorage<T> {

    @Override
    public T getOneByStatus(Reservation.Status status) {
        List<T> ret = getAllByStatus(status);
        // Takes the first match in list order, or null when no reservation has the status.
        return ret.size() > 0 ? ret.get(0) : null;
    }

    @Override
    public List<T> getAllByStatus(Reservation.Status status) {
        List<T> ret = new ArrayList<>();
        for (T r : this) {
            if ( r.status == status) {
                ret.add(r);
            }
        }

        return ret;
    }

    @Override
    public T getNewest() {
        return getNewest(null);
    }
    /**
     * Get newest reservation by status
     * @param filterStatus status, null for any
     * @return Newest reservation object, or null
     */
    @Override
    public T getNewest(Reservation.Status filterStatus) {
        T newest = null;
        for (T r : this) {
            // The first reservation that passes the filter seeds the result. Later ones replace it
            // only when their dtCreate is strictly later, so on equal times the earlier list entry
            // wins. Example: entries created at 10:00, 12:00 and 12:00 yield the first 12:00 one.
            if (newest == null ? filterStatus == null || r.status == filterStatus
                    : r.dtCreate.after(newest.dtCreate) && (filterStatus == null || r.status == filterStatus)) {
                newest = r;
            }
        }
        return newest;
    }

    @Override
    public List<T> getAllByRole(int userId, Role role) {
        List<T> ret = new ArrayList<>();
        for (T r : this) {
            if (r.getRole(userId) == role) {
                ret.add(r);
            }
        }

        return ret;
    }

}
