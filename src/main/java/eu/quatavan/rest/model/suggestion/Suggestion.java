/*
 * Models one suggested pairing read from JSON by Gson: the other commuter, price, spots,
 * reservation and the times each side saw it. isShown and setShown pick the driver or passenger
 * timestamp through commuter.role.flip(), so for a given commuter both always touch the same
 * field. isUnavailable tests the list of reasons, and the enum maps each reason to its JSON name.
 */
package eu.quatavan.rest.model.suggestion;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.gson.SqlDate;
import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.rest.model.common.Price;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.common.User;
import eu.quatavan.rest.model.route.Spots;

import java.lang.reflect.Field;
import java.util.List;

public class Suggestion {

    /**
     * Filled from the JSON key "id".
     */
    @SerializedName("id") public int idSuggestion;
    public Commuter commuter;
    public boolean match;
    public Price price;
    public Spots spots;

    public int mColor = -1;
    public boolean mCountingStarted = false;

    /**
     * Returns true once the chosen timestamp is non-null; any role other than DRIVER or PASSENGER
     * from flip() throws IllegalArgumentException.
     */
    public boolean isShown() {
        switch (commuter.role.flip()) {
            case DRIVER:
                return dtDriverShown != null;
            case PASSENGER:
                return dtPassengerShown != null;
            default:
                throw new IllegalArgumentException("Unsupported role");
        }
    }

    /**
     * Sets the chosen timestamp to a new SqlDateTime, so isShown() for the same commuter then
     * returns true.
     */
    public void setShown() {
        switch (commuter.role.flip()) {
            case DRIVER:
                dtDriverShown = new SqlDateTime();
                break;
            case PASSENGER:
                dtPassengerShown = new SqlDateTime();
                break;
            default:
                throw new IllegalArgumentException("Unsupported role");
        }
    }

    public Integer idReservation;
    public List<Unavailability> unavailability;
    public SqlDateTime dtCreate;
    public SqlDateTime dtDriverShown;
    public SqlDateTime dtPassengerShown;

    public SqlDate date;

    /**
     * A null argument asks for any reason. With [TRIP_EXPIRED], null gives true and
     * DRIVER_NO_FREE_SEATS gives false; a null or empty list gives false for every argument.
     */
    public boolean isUnavailable(Unavailability unavailability) {
        return this.unavailability != null && this.unavailability.size() != 0 && (unavailability == null || this.unavailability.contains(unavailability));
    }

    public static class Commuter {

        public User user;
        public Role role;

    }

    public enum Unavailability {
        @SerializedName("driverAsPassenger") DRIVER_AS_PASSENGER,
        @SerializedName("passengerAsDriver") PASSENGER_AS_DRIVER,
        @SerializedName("driverNoFreeSeats") DRIVER_NO_FREE_SEATS,
        @SerializedName("passengerNotAvailable") PASSENGER_NOT_AVAILABLE,
        @SerializedName("tripExpired") TRIP_EXPIRED;

        @Override
        public String toString() {
            try {
                Field field = Suggestion.Unavailability.class.getDeclaredField(name());
                SerializedName annotation = field.getAnnotation(SerializedName.class);
                return annotation.value();
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            }
        }

    }

}
