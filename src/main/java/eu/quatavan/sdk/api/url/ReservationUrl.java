/*
 * Builds reservation-module requests. The three factories differ only in the method name, and each
 * posts the given reservation id as idReservation.
 */
package eu.quatavan.sdk.api.url;

public class ReservationUrl extends OtoApiUrl {
	public static final String MODULE = "reservation";

	/**
	 * Used by the factories; a caller that passes its own method gets a request with no post
	 * values.
	 */
	public ReservationUrl(String method) {
		super(MODULE);
		setMethod(method);
	}

	public static ReservationUrl forAccept(int idReservation) {
		ReservationUrl url = new ReservationUrl("accept");
		url.getPost().put("idReservation", idReservation);

		return url;
	}

	public static ReservationUrl forDecline(int idReservation) {
		ReservationUrl url = new ReservationUrl("decline");
		url.getPost().put("idReservation", idReservation);

		return url;
	}

	public static ReservationUrl forCancel(int idReservation) {
		ReservationUrl url = new ReservationUrl("cancel");
		url.getPost().put("idReservation", idReservation);

		return url;
	}
}
