/*
 * Wraps three Places web-service calls, autocomplete, nearby search and place details, plus a
 * static formatter for comma-separated location strings. Each call builds its own GET request,
 * adds the key, sensor and language parameters, executes it on the calling thread and parses the
 * reply into the matching data class. autocomplete and search log an HttpResponseException and
 * return null, while getPlaceDetails logs and rethrows it; any other exception leaves through the
 * throws clause. getDecoratedLocation makes no request and only restyles text.
 */
package eu.quatavan.maps;

import android.graphics.Typeface;
import android.os.Build;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;

import eu.quatavan.R;
import eu.quatavan.api.Http;
import eu.quatavan.base.Base;
import eu.quatavan.maps.places.data.AutoCompletePlacesList;
import eu.quatavan.maps.places.data.PlaceDetails;
import eu.quatavan.maps.places.data.PlacesList;
import eu.quatavan.util.Normalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.google.api.client.http.HttpResponseException;

public class GooglePlaces {

	// -----------------------------------------------------------------------------------------
	// ===
	// === Constants
	// ===
	// -----------------------------------------------------------------------------------------

	private static final String API_KEY = Base.getString(R.string.places_api_key);
	private static final String PLACES_AUTOCOMPLETE_URL = Base.getString(R.string.places_autocomplete_url);
	private static final String PLACES_SEARCH_URL = Base.getString(R.string.places_search_url);
	private static final String PLACES_DETAILS_URL = Base.getString(R.string.places_details_url);
	private static final String PLACES_COMPONENTS = Base.getString(R.string.places_components);
	private static final String PLACES_TYPES = Base.getString(R.string.places_types);
	private static final String SENSOR = Base.getString(R.string.places_sensor);
	private static final String PLACES_LANGUAGE = "pl";

	// -----------------------------------------------------------------------------------------
	// ===
	// === Public
	// ===
	// -----------------------------------------------------------------------------------------

	/**
	 * Autocomplete
	 */
	public AutoCompletePlacesList autocomplete(String input) throws Exception {
		String inputReplaced = Normalizer.removeAccents(input);
		AutoCompletePlacesList places = null;
		try {
			HttpRequestFactory httpRequestFactory = Http.createJsonRequestFactory(Http.HTTP_TRANSPORT);
			HttpRequest request = httpRequestFactory.buildGetRequest(new GenericUrl(PLACES_AUTOCOMPLETE_URL));
			request.getUrl().put("key", API_KEY);
			request.getUrl().put("sensor", SENSOR);
			request.getUrl().put("components", PLACES_COMPONENTS);
			request.getUrl().put("types", PLACES_TYPES);
			request.getUrl().put("input", inputReplaced);
			request.getUrl().put("language", PLACES_LANGUAGE);

			places = request.execute().parseAs(AutoCompletePlacesList.class);
			// The status is only logged, so a parsed list with a non-OK status is still returned
			// and callers must check it.
			Log.d("Places Status", "" + places.status);
		} catch (HttpResponseException e) {
			Log.e("Error:", e.getMessage());
		}
		return places;
	}

	/**
	 * Searching places
	 */
	public PlacesList search(double latitude, double longitude, double radius, String placesTypes) throws Exception {
		PlacesList list = null;
		try {
			HttpRequestFactory httpRequestFactory = Http.createJsonRequestFactory(Http.HTTP_TRANSPORT);
			HttpRequest request = httpRequestFactory.buildGetRequest(new GenericUrl(PLACES_SEARCH_URL));
			request.getUrl().put("key", API_KEY);
			request.getUrl().put("location", "" + latitude + "," + longitude);
			// radius is a double, so the query carries its decimal form, e.g. 500.0.
			request.getUrl().put("radius", radius);
			request.getUrl().put("sensor", SENSOR);
			request.getUrl().put("language", PLACES_LANGUAGE);
			if (placesTypes != null) {
				request.getUrl().put("types", placesTypes);
			}

			list = request.execute().parseAs(PlacesList.class);
			Log.d("Places Status", "" + list.status);
		} catch (HttpResponseException e) {
			Log.e("Error:", e.getMessage());
		}

		return list;
	}

	/**
	 * Get details
	 */
	public PlaceDetails getPlaceDetails(String reference) throws Exception {
		PlaceDetails place = null;
		try {
			// Above Gingerbread this replaces the calling thread's StrictMode policy with
			// permitAll, which lets the network call below run even on the main thread; the new
			// policy stays on that thread after returning.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			HttpRequestFactory httpRequestFactory = Http.createRequestFactory(Http.HTTP_TRANSPORT);
			HttpRequest request = httpRequestFactory.buildGetRequest(new GenericUrl(PLACES_DETAILS_URL));
			request.getUrl().put("key", API_KEY);
			request.getUrl().put("reference", reference);
			request.getUrl().put("sensor", SENSOR);
			request.getUrl().put("language", PLACES_LANGUAGE);
			place = request.execute().parseAs(PlaceDetails.class);
		} catch (HttpResponseException e) {
			Log.e("Error in Perform Details", e.getMessage());
			throw e;
		}
		return place;
	}

	/**
	 * Reorders the comma-separated parts of a location (last part first) and styles them:
	 * the second part in bold, the rest smaller; the last part is appended only when it
	 * differs from the default locale's country.
	 */
	public static CharSequence getDecoratedLocation(CharSequence location) {
		// Splits only on the two-character separator ", ", so a comma without a following space
		// stays inside its part; the text after the last separator is added after the loop, so
		// input without a separator gives one element and an empty string one empty element.
		List<CharSequence> elements = new ArrayList<CharSequence>();
		int lastIndex = 0;
		int index = location.toString().indexOf(", ", lastIndex);
		while (index != -1) {
			CharSequence sequence = location.subSequence(lastIndex, index);
			elements.add(sequence);
			lastIndex = index + ", ".length();
			index = location.toString().indexOf(", ", lastIndex);
		}
		elements.add(location.subSequence(lastIndex, location.length()));

		// Index 0 now holds the last part: "Main St 1, Warsaw, Poland" becomes [Poland, Warsaw,
		// Main St 1].
		Collections.reverse(elements);

		List<CharSequence> processedElements = new ArrayList<CharSequence>();
		for (int i = 0; i < elements.size(); i++) {
			CharSequence element = elements.get(i);
			SpannableString spannableString = new SpannableString(element);
			// Index 0 is held back and handled after the loop; for the example this emits Warsaw
			// in bold, then Main St 1 at 0.8 size.
			switch (i) {
			case 0:
				break;
			case 1:
				spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				processedElements.add(spannableString);
				break;
			default:
				spannableString.setSpan(new RelativeSizeSpan(0.8f), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				processedElements.add(spannableString);
				break;
			}
		}
		// An empty list means the input had one part, shown alone in bold; otherwise the held-back
		// part is appended small unless it equals, ignoring case, the default locale's country
		// name, so under en_US the example ends "..., Poland" but under a locale whose country
		// displays as Poland it ends at "Main St 1".
		if (processedElements.size() == 0) {
			SpannableString spannableString = new SpannableString(elements.get(0));
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			processedElements.add(spannableString);
		} else if (!Locale.getDefault().getDisplayCountry().equalsIgnoreCase(elements.get(0).toString())) {
			SpannableString spannableString = new SpannableString(elements.get(0));
			spannableString.setSpan(new RelativeSizeSpan(0.8f), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			processedElements.add(spannableString);
		}

		// SpannableStringBuilder keeps each part's spans; calling toString on the result would
		// drop the styling.
		SpannableStringBuilder sb = new SpannableStringBuilder();
		for (int i = 0; i < processedElements.size(); i++) {
			sb.append(processedElements.get(i));
			if (i != processedElements.size() - 1) {
				sb.append(", ");
			}
		}

		return sb;
	}

}
