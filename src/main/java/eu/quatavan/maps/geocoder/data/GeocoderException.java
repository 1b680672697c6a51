/*
 * IOException subtype whose four constructors forward an optional message and cause to IOException
 * unchanged.
 */
package eu.quatavan.maps.geocoder.data;

import java.io.IOException;

public class GeocoderException extends IOException {
	private static final long serialVersionUID = 2200374565664200414L;

	public GeocoderException() {
		super();
	}

	public GeocoderException(String detailMessage) {
		super(detailMessage);
	}

	public GeocoderException(Throwable throwable) {
		super(throwable);
	}

	public GeocoderException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
