/*
 * IOException subtype whose four constructors pass an optional message and cause straight to
 * IOException, so callers catching IOException also catch it.
 */
package eu.quatavan.maps.directions.data;

import java.io.IOException;

public class DirectionsException extends IOException {
	private static final long serialVersionUID = 2200374565664200414L;

	public DirectionsException() {
		super();
	}

	public DirectionsException(String detailMessage) {
		super(detailMessage);
	}

	public DirectionsException(Throwable throwable) {
		super(throwable);
	}

	public DirectionsException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
