/*
 * A display text paired with its integer value; DirectionsRoute sums the value parts.
 */
package eu.quatavan.rest.google.maps.directions;

import com.google.gson.annotations.SerializedName;

public class IntProperty {

    @SerializedName("text")
    public String text;

    @SerializedName("value")
    public int value;
}
