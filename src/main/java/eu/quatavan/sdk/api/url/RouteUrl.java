/*
 * Builds route-module requests: forAdd registers a route from its endpoints, bounds and encoded
 * polyline, and forTrack reports a position on a route.
 */
package eu.quatavan.sdk.api.url;

import eu.quatavan.sdk.model.SdkLonLat;
import eu.quatavan.sdk.model.SdkRoute;

public class RouteUrl extends OtoApiUrl {
	public static final String MODULE = "route";

	public RouteUrl(String method) {
		super(MODULE);
		setMethod(method);
	}

	public static RouteUrl forAdd(SdkRoute route) {
		RouteUrl url = new RouteUrl("register");
		url.getPost().put("dFrom", route.getOrigin());
		url.getPost().put("dTo", route.getDestination());
		// Origin and destination are sent twice, under dFrom/dTo and again under from/to.
		url.getPost().put("from", route.getOrigin());
		url.getPost().put("to", route.getDestination());
		// Endpoint coordinates come from the first and last polyline points, not from the origin
		// and destination values.
		url.getPost().put("fromPt", route.getPolyline().first().toLonLatString());
		url.getPost().put("toPt", route.getPolyline().last().toLonLatString());
		url.getPost().put("boundsNE", route.getPolyline().getBoundsNE().toLonLatString());
		url.getPost().put("boundsSW", route.getPolyline().getBoundsSW().toLonLatString());
		url.getPost().put("plineEnc", route.getPolyline().encode());
		url.getPost().put("distance", route.getDistance());
		url.getPost().put("duration", route.getDuration());
		url.getPost().put("rooms", route.getRooms());
		url.getPost().put("options", route.getOptions());

		// Entries with a null value are dropped before returning; for example, a route without
		// options sends no options field. The cast narrows the helper's returned type.
		return (RouteUrl) url.removeNullPostValues(url);
	}

	public static RouteUrl forTrack(int idRoute, int idRouteGis, SdkLonLat position) {
		RouteUrl url = new RouteUrl("track");
		url.getPost().put("idRoute", idRoute);
		url.getPost().put("idRouteGis", idRouteGis);
		url.getPost().put("position", position.toLonLatString());

		return url;
	}
}
