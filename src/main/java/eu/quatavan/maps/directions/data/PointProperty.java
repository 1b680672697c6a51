/*
 * Pairs display text with an integer value; Step uses it for distance and duration.
 */
package eu.quatavan.maps.directions.data;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class PointProperty implements Serializable {
	private static final long serialVersionUID = -6941988126367549627L;

	@Key
	public String text;
	@Key
	public int value;
	
}
