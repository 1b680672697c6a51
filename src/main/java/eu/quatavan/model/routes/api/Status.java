/*
 * Route status values: Gson maps the lowercase JSON strings to these constants, and toString
 * returns that same lowercase form.
 */
package eu.quatavan.model.routes.api;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public enum Status {
    @SerializedName(value = "new")
    NEW, @SerializedName(value = "active")
    ACTIVE, @SerializedName(value = "deleted")
    DELETED, @SerializedName(value = "ended")
    ENDED;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
