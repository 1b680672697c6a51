/*
 * An autocomplete response holding prediction entries and the request status. Each entry is an
 * AutoCompletePlace whose toString returns its description.
 */
package eu.quatavan.rest.google.maps.places;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.google.maps.common.RequestStatus;

import java.util.List;

public class AutoCompletePlacesList {

    @SerializedName("predictions")
    public List<AutoCompletePlace> predictions;

    @SerializedName("status")
    public RequestStatus status;
}
