package eu.quatavan.maps.directions.data;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

/**
 * One leg of a directions route, between two of its stops, with its steps.
 */
public class Leg implements Serializable {
	private static final long serialVersionUID = 1L;

	@Key
	public PointProperty distance;
	@Key
	public PointProperty duration;
	@Key
	public String start_address;
	@Key
	public Point start_location;
	@Key
	public String end_address;
	@Key
	public Point end_location;
	@Key
	public List<Step> steps;

}
