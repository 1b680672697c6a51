/*
 * Lists the statuses that a position request can report, each tied to its JSON name by
 * @SerializedName.
 */
package eu.quatavan.rest.model.user;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;

public enum UserPositionStatus {

    @SerializedName("forbidden") FORBIDDEN,
    @SerializedName("routeExpired") ROUTE_EXPIRED,
    @SerializedName("noMobileApp") NO_MOBILE_APP,
    @SerializedName("waiting") WAITING,
    @SerializedName("declined") DECLINED,
    @SerializedName("fine") FINE,
    @SerializedName("coarse") COARSE,
    @SerializedName("noResponse") NO_RESPONSE;

    /**
     * Returns that JSON name, e.g. ROUTE_EXPIRED gives "routeExpired", so every constant must keep
     * its annotation or this throws NullPointerException.
     */
    @Override
    public String toString() {
        try {
            Field field = UserPositionStatus.class.getDeclaredField(name());
            SerializedName annotation = field.getAnnotation(SerializedName.class);
            return annotation.value();
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
