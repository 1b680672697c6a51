/*
 * Top-level JSON shape for a place search: a list of Place results and a status string.
 */
package eu.quatavan.maps.places.data;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class PlacesList implements Serializable {
	private static final long serialVersionUID = -8101282209623548162L;

	@Key
	public List<Place> results;
	
    @Key
    public String status;
}
