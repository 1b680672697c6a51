package eu.quatavan.model.routes.api;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public enum DateType {

    @SerializedName("set")
    SET,

    @SerializedName("periodic")
    PERIODIC;

    @Override
    public String toString() {

        // Lower-cases the constant name independent of the device locale, e.g. PERIODIC gives "periodic".
        return name().toLowerCase(Locale.ROOT);
    }
}
