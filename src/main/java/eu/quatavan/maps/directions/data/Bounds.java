/*
 * Rectangular area given by its north-east and south-west corner points, filled from JSON through
 * @Key fields.
 */
package eu.quatavan.maps.directions.data;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class Bounds implements Serializable {
	private static final long serialVersionUID = 138518479704562121L;
	
	@Key
	public Point northeast;
	@Key
	public Point southwest;
	
}
