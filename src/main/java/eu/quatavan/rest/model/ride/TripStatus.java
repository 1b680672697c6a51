/*
 * The states of a trip as named in JSON, each marked enabled or disabled. isEnabled and isDisabled
 * read that mark, and toString gives back the JSON name.
 */
package eu.quatavan.rest.model.ride;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.model.common.Active;

public enum TripStatus {
    @SerializedName("active")
    ACTIVE(Active.ENABLED),
    @SerializedName("routeDeleted")
    ROUTE_DELETED(Active.DISABLED),
    @SerializedName("driverExcluded")
    DRIVER_EXCLUDED(Active.DISABLED),
    @SerializedName("driverConfirmed")
    DRIVER_CONFIRMED(Active.ENABLED),
    @SerializedName("passengerExcluded")
    PASSENGER_EXCLUDED(Active.DISABLED),
    @SerializedName("reservationCancelled")
    PASSENGER_CANCELED(Active.DISABLED),
    @SerializedName("reservationWaiting")
    PASSENGER_WAITING(Active.ENABLED),
    @SerializedName("weekdayNotMatch")
    WEEKDAY_NOT_MATCH(Active.DISABLED),
    @SerializedName("before")
    BEFORE(Active.DISABLED),
    @SerializedName("after")
    AFTER(Active.DISABLED),
    ;

    /**
     * Only ACTIVE, DRIVER_CONFIRMED and PASSENGER_WAITING are ENABLED; every other constant is
     * DISABLED.
     */
    TripStatus(Active active) {
        mActive = active;
    }

    @Override
    public String toString() {
        try {
            // Each enum constant is a field of the same name, so this reads its SerializedName:
            // PASSENGER_CANCELED gives "reservationCancelled". Every constant carries the
            // annotation, so the exception branch is not reached.
            return getClass().getDeclaredField(name()).getAnnotation(SerializedName.class).value();
        }
        catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    private Active mActive;

    public boolean isEnabled() {
        return mActive == Active.ENABLED;
    }

    public boolean isDisabled() {
        return mActive == Active.DISABLED;
    }
}
