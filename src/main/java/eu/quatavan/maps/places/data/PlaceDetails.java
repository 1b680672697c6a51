/*
 * Wraps one Place result and the status string of a details reply read from JSON.
 */
package eu.quatavan.maps.places.data;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class PlaceDetails implements Serializable {
	private static final long serialVersionUID = -4297998568771623937L;
	
	@Key
	public Place result;
	
    @Key
    public String status;
    
    /**
     * Delegates to the Place's toString, falling back to Object's identity form when no result was
     * parsed.
     */
    @Override
    public String toString() {
        return (result!=null ? result.toString() : super.toString());
    }
}
