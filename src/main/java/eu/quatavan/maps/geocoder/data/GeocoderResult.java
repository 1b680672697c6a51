/*
 * Top-level JSON shape for geocoding: a list of GeocoderAddress results and a status string.
 */
package eu.quatavan.maps.geocoder.data;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class GeocoderResult implements Serializable {
	private static final long serialVersionUID = 1871743578229121304L;

	@Key("results")
	public List<GeocoderAddress> results;
	
	@Key
	public String status;
	
}
