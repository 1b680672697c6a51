package eu.quatavan.maps.directions.data;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class DirectionsRoute implements Serializable {
	private static final long serialVersionUID = -7840966999568011739L;
	
	@Key
	public Bounds bounds;
	@Key
	public String copyrights;
	@Key
	public List<Leg> legs;
	@Key("overview_polyline")
	public Polyline overviewPolyline;
	@Key
	public String summary;
	@Key("waypoint_order")
	public List<Integer> waypointOrder;
	
}
