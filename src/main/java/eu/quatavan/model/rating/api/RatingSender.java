/*
 * Rating roles, which Gson reads and writes as the lowercase strings driver and passenger.
 */
package eu.quatavan.model.rating.api;

import com.google.gson.annotations.SerializedName;

public enum RatingSender {
    @SerializedName("driver")
    DRIVER,
    @SerializedName("passenger")
    PASSENGER
}
