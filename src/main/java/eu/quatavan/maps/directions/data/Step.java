/*
 * One step as read from JSON: distance and duration as text/value pairs, start and end points,
 * instruction text, maneuver, polyline and travel mode. The field names match the JSON keys
 * exactly.
 */
package eu.quatavan.maps.directions.data;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class Step implements Serializable {
	private static final long serialVersionUID = -1481576990680741460L;
	
	@Key
	public PointProperty distance;
	@Key
	public PointProperty duration;
	@Key
	public Point end_location;
	@Key
	public String html_instructions;
	@Key
	public String maneuver;
	@Key
	public Polyline polyline;
	@Key
	public Point start_location;
	@Key
	public String travel_mode;
	
}
