/*
 * One trip of a ride with its users keyed by id, used to find the driver and to decide whether the
 * trip or one user's part of it is active or can still be cancelled. Each driver check goes
 * through getDriver.
 */
package eu.quatavan.rest.model.ride;

import eu.quatavan.rest.gson.SqlDate;
import eu.quatavan.rest.model.common.Role;

import java.util.Date;
import java.util.Map;

public class RideTrip {
    public RideDay.Trip         trip;
    public SqlDate              date;
    public Map<Integer, RideDay.User> users;

    /**
     * Returns the first user with the DRIVER role in the map's iteration order, or null; users
     * must be non-null.
     */
    public RideDay.User getDriver() {
        for (Map.Entry<Integer, RideDay.User> userEntry : users.entrySet()) {
            if (userEntry.getValue().role == Role.DRIVER) {
                // return first driver found
                return userEntry.getValue();
            }
        }
        return null;
    }

    public boolean hasDriver() {
        return getDriver() != null;
    }

    public boolean isCommuter(int idUser) {
        return users != null && users.get(idUser) != null;
    }

    public boolean hasCommuters() {
        // Needs a driver and more than one user, that is the driver plus at least one other
        // person.
        return users != null && hasDriver() && users.size() > 1;
    }

    public boolean isTripActive(boolean requiresDriver) {
        RideDay.User driver = getDriver();
        final boolean driverEnabled = driver != null && driver.status != null && driver.status.isEnabled();
        // With requiresDriver false the driver is ignored and only the trip status decides.
        return (!requiresDriver || driverEnabled) && trip.status.isEnabled();
    }

    public boolean isTripActive(boolean requiresDriver, int idUser) {
        RideDay.User driver = getDriver();
        final boolean driverEnabled = driver != null && driver.status != null && driver.status.isEnabled();
        // Unlike the driver check, the user's status is not null-checked, so a commuter without a
        // status throws.
        final boolean commuterEnabled = isCommuter(idUser) && users.get(idUser).status.isEnabled();
        return (!requiresDriver || driverEnabled) && commuterEnabled;
    }

    public boolean isFuture() {
        Date now = new Date();
        // Strictly later than now; a trip that starts this very moment is no longer future.
        return trip.date.after(now);
    }

    public boolean canBeCancelled(int idUser) {
        return isFuture() && hasCommuters() && isCommuter(idUser);
    }
}
