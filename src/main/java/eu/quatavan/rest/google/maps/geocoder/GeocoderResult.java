/*
 * A geocoding response: a list of GeocoderAddress matches plus a RequestStatus, whose isSuccess is
 * true only for OK.
 */
package eu.quatavan.rest.google.maps.geocoder;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.google.maps.common.RequestStatus;

import java.util.List;

public class GeocoderResult {

    @SerializedName("results")
    public List<GeocoderAddress> results;

    @SerializedName("status")
    public RequestStatus status;
}
