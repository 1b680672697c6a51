/*
 * One geocoding result mapped from JSON: its address components, formatted address, geometry and
 * type tags. The nested AddressComponent and Geometry classes reuse Bounds and Point from the
 * directions data, so both APIs share the same coordinate shapes. Every field is public and filled
 * through @Key, with snake_case JSON keys mapped to camelCase names.
 */
package eu.quatavan.maps.geocoder.data;

import com.google.api.client.util.Key;

import eu.quatavan.maps.directions.data.Bounds;
import eu.quatavan.maps.directions.data.Point;

import java.io.Serializable;
import java.util.List;

public class GeocoderAddress implements Serializable {
	private static final long serialVersionUID = 8043116285167718717L;

	/**
	 * One part of an address, with its long and short names and its type tags.
	 */
	public static class AddressComponent implements Serializable {
		private static final long serialVersionUID = 8406485456092251135L;

		@Key("long_name")
		public String longName;
		@Key("short_name")
		public String shortName;
		@Key
		public List<String> types;
	}
	
	/**
	 * Location point, location type, and two Bounds areas: bounds and viewport.
	 */
	public static class Geometry implements Serializable {
		private static final long serialVersionUID = -1966105953633805264L;

		@Key
		public Bounds bounds;
		@Key
		public Point location;
		@Key("location_type")
		public String locationType;
		@Key
		public Bounds viewport;
	}
	
	
	@Key("address_components")
	public List<AddressComponent> addressComponents;
	@Key("formatted_address")
	public String formattedAddress;
	@Key
	public Geometry geometry;
	@Key
	public List<String> types;
}
