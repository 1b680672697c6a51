/*
 * Looks up an address record for a place name or for a coordinate pair through the Geocoding web
 * service. Both geocode overloads fill the query on a fresh request from buildRequest and pass it
 * to makeRequest. makeRequest runs the request on the calling thread, returns the first match or
 * null, and turns each failure into a GeocoderException.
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
import eu.quatavan.maps.geocoder.data.GeocoderAddress;
import eu.quatavan.maps.geocoder.data.GeocoderException;
import eu.quatavan.maps.geocoder.data.GeocoderResult;
import eu.quatavan.util.Normalizer;

import java.io.IOException;

import org.apache.http.client.HttpResponseException;

public class GoogleGeocoder {

	private static final String	TAG								= GoogleGeocoder.class.getCanonicalName();

	private static final String	API_KEY							= Base.getString(R.string.geocoder_api_key);
	private static final String	GEOCODER_URL					= Base.getString(R.string.geocoder_url);
	private static final String	GEOCODER_SENSOR					= Base.getString(R.string.geocoder_sensor);
	private static final String	GEOCODER_LANGUAGE				= "pl";

	public GeocoderAddress geocode(String location) throws GeocoderException {
		// The name is passed through Normalizer.removeAccents before it becomes the address
		// parameter.
		String locationReplaced = Normalizer.removeAccents(location);

		HttpRequest httpRequest = buildRequest();
		httpRequest.getUrl().put("sensor", GEOCODER_SENSOR);
		httpRequest.getUrl().put("address", locationReplaced);
		httpRequest.getUrl().put("language", GEOCODER_LANGUAGE);

		return makeRequest(httpRequest);
	}

	public GeocoderAddress geocode(LatLng latLng) throws GeocoderException {
		// StringBuilder appends each double in its default form, giving for example "52.23,21.01"
		// with no space.
		String point = new StringBuilder().append(latLng.latitude).append(',').append(latLng.longitude).toString();

		HttpRequest httpRequest = buildRequest();
		httpRequest.getUrl().put("sensor", GEOCODER_SENSOR);
		httpRequest.getUrl().put("latlng", point);
		httpRequest.getUrl().put("language", GEOCODER_LANGUAGE);

		return makeRequest(httpRequest);
	}

	private HttpRequest buildRequest() throws GeocoderException {
		HttpRequestFactory httpRequestFactory = Http.createJsonRequestFactory(Http.HTTP_TRANSPORT);
		HttpRequest request = null;
		try {
			request = httpRequestFactory.buildGetRequest(new GenericUrl(GEOCODER_URL));
		} catch (IOException e) {
			throw new GeocoderException(e);
		}
		return request;
	}

	private GeocoderAddress makeRequest(HttpRequest request) throws GeocoderException {
		GeocoderAddress response = null;
		try {
			Log.d(TAG, "url=" + request.getUrl().toString());
			GeocoderResult result = request.execute().parseAs(GeocoderResult.class);
			// A null body or results list fails, ZERO_RESULTS gives null, OK gives the first entry
			// or null when the list is empty, and any other status fails; exceptions thrown here
			// are caught by the generic catch and wrapped again, so the original GeocoderException
			// becomes the cause.
			if (result == null || result.results == null) {
				throw new GeocoderException("empty response");
			} else if (result.status.equals("ZERO_RESULTS")) {
				response = null;
			} else if (result.status.equals("OK")) {
				if (result.results.size() > 0) {
					response = result.results.get(0);
				}
			} else {
				throw new GeocoderException("status " + result.status);
			}
			return response;
		} catch (final HttpResponseException e) {
			Log.e(TAG, e.getMessage());
			throw new GeocoderException(e);
		} catch (final Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()), e);
			throw new GeocoderException(e);
		}
	}

}
