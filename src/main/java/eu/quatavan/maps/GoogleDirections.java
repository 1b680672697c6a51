/*
 * Builds Directions web-service GET requests from an origin, a destination and optional
 * intermediate points, runs them on the calling thread and parses the JSON reply into a
 * DirectionsResult. getDirections fills the query on a request from buildRequest and hands it to
 * makeRequest, which checks the status and turns each failure into a DirectionsException.
 * decodePolyline is an independent static helper that turns an encoded path string into LatLng
 * points.
 */
package eu.quatavan.maps;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;

import eu.quatavan.R;
import eu.quatavan.api.Http;
import eu.quatavan.base.Base;
import eu.quatavan.maps.directions.data.DirectionsException;
import eu.quatavan.maps.directions.data.DirectionsResult;
import eu.quatavan.maps.geocoder.data.GeocoderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;

public class GoogleDirections {

	private static final String TAG = GoogleDirections.class.getCanonicalName();

	private static final String API_KEY = Base.getString(R.string.directions_api_key);
	private static final String DIRECTIONS_URL = Base.getString(R.string.directions_url);
	private static final String DIRECTIONS_SENSOR = Base.getString(R.string.directions_sensor);
	private static final String DIRECTIONS_LANGUAGE = "pl";

	/**
	 * Returns null when the service answers ZERO_RESULTS rather than throwing.
	 */
	public DirectionsResult getDirections(LatLng from, LatLng to, List<LatLng> additionalPoints) throws DirectionsException {
		HttpRequest httpRequest = buildRequest();

		httpRequest.getUrl().put("sensor", DIRECTIONS_SENSOR);
		httpRequest.getUrl().put("origin", "" + from.latitude + "," + from.longitude);
		httpRequest.getUrl().put("destination", "" + to.latitude + "," + to.longitude);
		httpRequest.getUrl().put("language", DIRECTIONS_LANGUAGE);

		// Waypoints are joined with | and no trailing separator, so points (52.1,21.0) and
		// (52.2,21.1) give "52.1,21.0|52.2,21.1"; a null or empty list omits the parameter.
		if (additionalPoints != null && additionalPoints.size() > 0) {
			String additionalPointsArg = "";
			for (int i = 0; i < additionalPoints.size(); i++) {
				LatLng latLng = additionalPoints.get(i);
				additionalPointsArg += latLng.latitude + "," + latLng.longitude;
				if (i < additionalPoints.size() - 1) {
					additionalPointsArg += "|";
				}
			}
			httpRequest.getUrl().put("waypoints", additionalPointsArg);
		}

		return makeRequest(httpRequest);
	}

	private HttpRequest buildRequest() throws DirectionsException {
		HttpRequestFactory httpRequestFactory = Http.createJsonRequestFactory(Http.HTTP_TRANSPORT);
		HttpRequest request = null;
		try {
			request = httpRequestFactory.buildGetRequest(new GenericUrl(DIRECTIONS_URL));
		} catch (IOException e) {
			throw new DirectionsException(e);
		}
		return request;
	}

	private DirectionsResult makeRequest(HttpRequest request) throws DirectionsException {
		DirectionsResult result = null;
		try {
			Log.d(TAG, "url=" + request.getUrl().toString());
			result = request.execute().parseAs(DirectionsResult.class);
			// A missing body or routes list fails, ZERO_RESULTS is returned as null, and any
			// status other than OK fails; the exceptions thrown here are caught by the generic
			// catch below and rewrapped as DirectionsException.
			if (result == null || result.routes == null) {
				throw new GeocoderException("empty response");
			} else if (result.status.equals("ZERO_RESULTS")) {
				result = null;
			} else if (!result.status.equals("OK")) {
				throw new GeocoderException("status " + result.status);
			}
			return result;
		} catch (final HttpResponseException e) {
			Log.e(TAG, e.getMessage());
			throw new DirectionsException(e);
		} catch (final Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()), e);
			throw new DirectionsException(e);
		}
	}

	/**
	 * Decodes an encoded polyline string into a list of points.
	 */
	public static List<LatLng> decodePolyline(String encodedPath) {
		int len = encodedPath.length();
		final List<LatLng> path = new ArrayList<LatLng>();
		int index = 0;
		int lat = 0;
		int lng = 0;

		// Each point takes two variable-length groups, latitude then longitude; the string must
		// end on a group boundary or charAt runs past the end and throws, and an empty string
		// gives an empty list.
		while (index < len) {
			int result = 0;
			int shift = 0;
			int b;
			do {
				// Each character minus 63 carries 5 bits, low bits first, and a value of 0x20 or
				// more means another character follows; 'A' gives 2 and ends the group.
				b = encodedPath.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// Bit 0 is the sign: result 2 adds 1, while result 1 (from '@') adds ~0, which is -1;
			// values are deltas, so lat and lng accumulate across points.
			lat += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

			result = 0;
			shift = 0;
			do {
				b = encodedPath.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			lng += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

			// Integers count units of 1e-5 degrees, so an accumulated 5223000 becomes 52.23.
			LatLng p = new LatLng((double) lat / 1E5, (double) lng / 1E5);
			path.add(p);
		}

		return path;
	}

}
