/*
 * Runs GoogleGeocoder lookups on AsyncTask background threads and hands the outcome to a caller's
 * listener on the main thread, optionally with toasts. pointToLocation and locationToPoint each
 * start a new one-shot task around an inner listener that checks for error and empty cases before
 * forwarding. Both tasks report a failed lookup as null and no match as a sentinel: an empty
 * string for addresses, the point 0,0 for coordinates. The inner task classes share the outer
 * mContext and mShowToast.
 */
package eu.quatavan.maps;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.R;
import eu.quatavan.maps.geocoder.data.GeocoderAddress;
import eu.quatavan.maps.geocoder.data.GeocoderException;

public class OtoGeocoder {

	public interface OnGeocoderResult {
		public void onGeocoderResult(String address);
	}

	public interface OnGeocoderLatLngResult {
		public void onGeocoderResult(LatLng latlng);
	}

	private static final String TAG = OtoGeocoder.class.getCanonicalName();

	private Context mContext;

	/**
	 * Governs both the detailed toasts posted from the tasks and the generic toasts in the
	 * listeners.
	 */
	private boolean mShowToast = true;

	public OtoGeocoder(Context context) {
		this(context, true);
	}

	public OtoGeocoder(Context context, boolean showToast) {
		this.mContext = context;
		this.mShowToast = showToast;
	}

	public void pointToLocation(LatLng latLng, final OnGeocoderResult result) {
		new ReverseGeocodingTask(new OnGeocoderResult() {

			@Override
			public void onGeocoderResult(String address) {
				// With toasts on, a failed lookup shows two toasts, the detailed one from
				// doInBackground and the generic one here; the caller's listener still gets the
				// raw null or empty value.
				if (address == null) {
					if (mShowToast) {
						Toast.makeText(mContext, R.string.geocoder_error, Toast.LENGTH_SHORT).show();
					}
				} else if (address.length() == 0) {
					if (mShowToast) {
						Toast.makeText(mContext, R.string.geocoder_zero_result, Toast.LENGTH_SHORT).show();
					}
				}

				if (result != null) {
					result.onGeocoderResult(address);
				}
			}

		}).execute(latLng);
	}

	public void locationToPoint(String address, final OnGeocoderLatLngResult result) {
		new GeocodingTask(new OnGeocoderLatLngResult() {

			@Override
			public void onGeocoderResult(LatLng latlng) {
				if (latlng == null) {
					if (mShowToast) {
						Toast.makeText(mContext, R.string.geocoder_error, Toast.LENGTH_SHORT).show();
					}
				} else if (latlng.latitude == 0.0 && latlng.longitude == 0.0) {
					if (mShowToast) {
						Toast.makeText(mContext, R.string.geocoder_zero_result, Toast.LENGTH_SHORT).show();
					}
				}

				if (result != null) {
					result.onGeocoderResult(latlng);
				}
			}
		}).execute(address);
	}

	/**
	 * Shows a toast on the main thread; background tasks cannot create toasts directly.
	 */
	private void showToastOnMainThread(final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {

		private final String TAG = ReverseGeocodingTask.class.getCanonicalName();

		private OnGeocoderResult mOnGeocoderResult;

		public ReverseGeocodingTask(OnGeocoderResult onGeocoderResult) {
			this.mOnGeocoderResult = onGeocoderResult;
		}

		@Override
		protected String doInBackground(LatLng... params) {
			String value = null;
			try {
				GoogleGeocoder geocoder = new GoogleGeocoder();
				GeocoderAddress result = geocoder.geocode(params[0]);
				// Only params[0] is used; no match from GoogleGeocoder becomes "", and a
				// GeocoderException leaves value null.
				value = result == null ? "" : result.formattedAddress;
			} catch (GeocoderException e) {
				if (mShowToast) {
					showToastOnMainThread("Geocoder error: " + e.getMessage());
				}
				Log.e(TAG, "latlng=" + params[0] + ", error=" + e.getMessage());
			}
			return value;
		}

		@Override
		protected void onPostExecute(String addressText) {
			// onPostExecute runs on the main thread, so the listener may update views directly.
			if (mOnGeocoderResult != null) {
				mOnGeocoderResult.onGeocoderResult(addressText);
			}
		}
	}

	private class GeocodingTask extends AsyncTask<String, Void, LatLng> {

		private final String TAG = GeocodingTask.class.getCanonicalName();

		private OnGeocoderLatLngResult mResult;

		public GeocodingTask(OnGeocoderLatLngResult result) {
			this.mResult = result;
		}

		@Override
		protected LatLng doInBackground(String... params) {
			LatLng latlng = null;
			try {
				GoogleGeocoder geocoder = new GoogleGeocoder();
				GeocoderAddress result = geocoder.geocode(params[0]);
				// No match becomes 0,0, and a GeocoderException leaves latlng null for the
				// listener's error branch.
				latlng = result == null ? new LatLng(0.0d, 0.0d) : new LatLng(result.geometry.location.lat, result.geometry.location.lng);
			} catch (GeocoderException e) {
				if (mShowToast) {
					showToastOnMainThread("Geocoder error: " + e.getMessage());
				}
				Log.e(TAG, "location=" + params[0] + ", error=" + e.getMessage());
			}
			return latlng;
		}

		@Override
		protected void onPostExecute(LatLng latlng) {
			if (mResult != null) {
				mResult.onGeocoderResult(latlng);
			}
		}

	}

}
