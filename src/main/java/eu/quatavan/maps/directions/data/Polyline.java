/*
 * Holds the points string of a polyline, read from the JSON points key.
 */
package eu.quatavan.maps.directions.data;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class Polyline implements Serializable {
	private static final long serialVersionUID = -6320445924243787807L;
	
	@Key
	public String points;
}
