/*
 * Route kinds: Gson reads lowercase JSON strings into these constants, and toString returns that
 * lowercase name.
 */
package eu.quatavan.model.routes.api;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public enum Type {
    @SerializedName(value = "vehicle")
    VEHICLE, @SerializedName(value = "person")
    PERSON, @SerializedName(value = "reservation")
    RESERVATION;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
