/*
 * Gson model of a route with its driver, endpoints, status and caption, plus the enums used across
 * the route package. Each enum's toString uses reflection on its own constant to return the
 * SerializedName value, so text written out matches what Gson reads in.
 */
package eu.quatavan.rest.model.route;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.common.Status;
import eu.quatavan.rest.model.common.User;
import eu.quatavan.rest.model.ride.AbsTrip;

public class Route {
    public int id;
    public Integer seats;
    public int idRoute;

    public Type type;

    public String reservationHash;

    @SerializedName("user")
    public User driver;

    public Address addressFrom;
    public Address addressTo;
    public Status status;
    public String caption;

    public enum Type {
        @SerializedName("vehicle") VEHICLE,
        @SerializedName("person") PERSON,
        @SerializedName("undefined") UNDEFINED,
        @SerializedName("all") ALL;

        /**
         * VEHICLE and UNDEFINED count as driver and PERSON as passenger; ALL matches no case,
         * falls out of the switch and throws IllegalArgumentException, so the ALL value must not
         * reach this method.
         */
        public boolean isDriver() {
            switch (this) {
                case VEHICLE:
                case UNDEFINED: return true;
                case PERSON:    return false;
            }
            throw new IllegalArgumentException("Unsupported type");
        }

        public boolean isPassenger() {
            // Negates isDriver, so ALL throws here too and is neither driver nor passenger.
            return !isDriver();
        }

        @Override
        public String toString() {
            try {
                // Enum constants are static fields named by name(), and every constant here
                // carries SerializedName, so the lookup finds a value; for example VEHICLE returns
                // "vehicle". The catch only wraps the checked exception.
                return Type.class.getDeclaredField(name()).getAnnotation(SerializedName.class).value();
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Adds the route type and the time base of the trip to the fields inherited from AbsTrip.
     */
    public static class Trip extends AbsTrip {
        public Type type;
        public TimeBase timeBase;
    }

    public enum TimeBase {
        @SerializedName("tStart") TIME_START,
        @SerializedName("tEnd") TIME_END;

        @Override
        public String toString() {
            try {
                // Same reflection lookup as Type.toString: TIME_START gives "tStart" and TIME_END
                // gives "tEnd".
                return TimeBase.class.getDeclaredField(name()).getAnnotation(SerializedName.class).value();
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static enum DateType {
        @SerializedName("any") ANY,
        @SerializedName("set") SET,
        @SerializedName("periodic") PERIODIC;

        @Override
        public String toString() {
            try {
                // ANY, SET and PERIODIC map to "any", "set" and "periodic" in the same way.
                return DateType.class.getDeclaredField(name()).getAnnotation(SerializedName.class).value();
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
