package eu.quatavan.maps.places.data;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * One place of a Google Places answer: its name and address, and the reference that asks for its
 * details.
 */
public class Place implements Serializable {
	private static final long serialVersionUID = 3506383474658410183L;

	@Key
	public String id;

	@Key
	public String name;

	@Key
	public String reference;

	@Key
	public String formatted_address;

	@Override
	public String toString() {
		return name + " - " + formatted_address;
	}
}
