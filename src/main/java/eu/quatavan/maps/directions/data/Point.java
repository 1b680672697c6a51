/*
 * Latitude and longitude read from JSON, convertible to a Maps LatLng.
 */
package eu.quatavan.maps.directions.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.util.Key;

import java.io.Serializable;

public class Point implements Serializable {
	private static final long serialVersionUID = 3625793264461757471L;
	
	@Key
	public Double lat;
	@Key
	public Double lng;
	
	/**
	 * Unboxes both Doubles into a new LatLng, so a null lat or lng throws NullPointerException.
	 */
	public LatLng getPosition() {
		return new LatLng(this.lat, this.lng);
	}
	
}
