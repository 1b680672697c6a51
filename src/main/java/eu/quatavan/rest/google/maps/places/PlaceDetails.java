/*
 * A place details response wrapping one Place and a status. Its string form is the place's own
 * when a result is present.
 */
package eu.quatavan.rest.google.maps.places;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.google.maps.common.RequestStatus;

public class PlaceDetails {

    @SerializedName("result")
    public Place result;

    @SerializedName("status")
    public RequestStatus status;

    @Override
    public String toString() {
        if (result != null) {
            return result.toString();
        }
        // With no result, this falls back to the default string from Object.
        return super.toString();
    }
}
