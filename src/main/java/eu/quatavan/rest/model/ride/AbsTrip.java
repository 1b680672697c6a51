/*
 * Plain fields for one trip: status, date, start and end timestamps and an integer diff; Info
 * extends Route.Trip with passenger flags and whether time and type are editable.
 */
package eu.quatavan.rest.model.ride;

import eu.quatavan.rest.gson.SqlDate;
import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.rest.model.route.Route;

public abstract class AbsTrip {
    public TripStatus status;
    public SqlDate date;
    public SqlDateTime start;
    public SqlDateTime end;
    public Integer diff;

    public static class Info extends Route.Trip {
        public boolean hasPassengers;
        public boolean isPassenger;
        public Editable editable;
        public static class Editable {
            public boolean time;
            public boolean type;
        }
    }
}
