/*
 * A place search response: a list of Place results alongside the RequestStatus read from the
 * status key.
 */
package eu.quatavan.rest.google.maps.places;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.google.maps.common.RequestStatus;

import java.util.List;

public class PlacesList {

    @SerializedName("results")
    public List<Place> results;

    @SerializedName("status")
    public RequestStatus status;
}
