/*
 * Coordinate-and-name holder built through its constructor rather than read from JSON, convertible
 * to LatLng.
 */
package eu.quatavan.maps.places.data;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class PlacePoint implements Serializable {
	
	private static final long serialVersionUID = -5945508116249163284L;

	public Double pointLalitude;
    
    public Double pointLongitude;
    
    public String name;

    public PlacePoint(Double placeLalitude, Double placeLongitude, String placeName) {
        this.pointLalitude = placeLalitude;
        this.pointLongitude = placeLongitude;
        this.name = placeName;
    }
	
    /**
     * Unboxes both Doubles into a new LatLng; a null coordinate throws NullPointerException.
     */
    public LatLng getLatLng() {
        return new LatLng(this.pointLalitude, this.pointLongitude);
    }

}
