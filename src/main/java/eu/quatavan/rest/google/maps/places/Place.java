package eu.quatavan.rest.google.maps.places;

import com.google.gson.annotations.SerializedName;

/**
 * One place of a place search or the place of a details reply.
 */
public class Place {

    @SerializedName("name")
    public String name;

    /**
     * Set in details replies.
     */
    @SerializedName("formatted_address")
    public String formattedAddress;

    /**
     * Set in search results, instead of the formatted address.
     */
    @SerializedName("vicinity")
    public String vicinity;

    /**
     * Widgets that render items through toString show the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
