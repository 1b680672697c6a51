/*
 * Top-level JSON shape holding a list of DirectionsRoute entries and a status string, bound
 * through @Key fields.
 */
package eu.quatavan.maps.directions.data;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class DirectionsResult implements Serializable {
	private static final long serialVersionUID = -4789632624401829445L;
	
	@Key
	public List<DirectionsRoute> routes;
	@Key
	public String status;
}
