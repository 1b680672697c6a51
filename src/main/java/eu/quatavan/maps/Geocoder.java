package eu.quatavan.maps;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.R;
import eu.quatavan.rest.google.maps.MapsApi;
import eu.quatavan.rest.google.maps.common.RequestStatus;
import eu.quatavan.rest.google.maps.geocoder.GeocoderAddress;
import eu.quatavan.rest.google.maps.geocoder.GeocoderResult;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.rest.service.RestSubscriber;

import retrofit.RetrofitError;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Looks up addresses and points through the Google geocode call of MapsApi. Results come back on
 * the main thread with the geocoder that asked, so callers can drop answers of an older one. The
 * value is null unless the status is OK; a failed request reports UNKNOWN_ERROR.
 */
public class Geocoder {

    public interface OnGeocoderResult {
        void onGeocoderResult(Geocoder geocoder, RequestStatus status, String location);
    }

    public interface OnGeocoderLatLngResult {
        void onGeocoderResult(Geocoder geocoder, RequestStatus status, LatLng point);
    }

    private final Context mContext;

    /**
     * When true, a failed lookup or one with no match is shown as a toast.
     */
    private final boolean mShowToast;

    public Geocoder(Context context, boolean showToast) {
        mContext = context;
        mShowToast = showToast;
    }

    /**
     * Finds the formatted address of the first match for the point.
     */
    public void pointToLocation(LatLng point, final OnGeocoderResult result) {
        if (point == null) {
            // No point means no request can be made.
            onResult(RequestStatus.INVALID_REQUEST);
            result.onGeocoderResult(this, RequestStatus.INVALID_REQUEST, null);
            return;
        }
        geocode(MapsApi.geocode(point), (status, address) ->
                result.onGeocoderResult(this, status, address == null ? null : address.formattedAddress));
    }

    /**
     * Finds the point of the first match for the address.
     */
    public void locationToPoint(String location, final OnGeocoderLatLngResult result) {
        geocode(MapsApi.geocode(location), (status, address) ->
                result.onGeocoderResult(this, status, address == null ? null : address.geometry.location));
    }

    private interface OnAddress {
        void onAddress(RequestStatus status, GeocoderAddress address);
    }

    private void geocode(Observable<GeocoderResult> request, final OnAddress onAddress) {
        request.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new RestSubscriber<GeocoderResult>() {
                    @Override
                    public void failure(RestError restError, RetrofitError error) {
                        onResult(RequestStatus.UNKNOWN_ERROR);
                        onAddress.onAddress(RequestStatus.UNKNOWN_ERROR, null);
                    }

                    @Override
                    public void onNext(GeocoderResult geocoderResult) {
                        // A status the app does not know deserializes to null.
                        RequestStatus status = geocoderResult.status != null
                                ? geocoderResult.status : RequestStatus.UNKNOWN_ERROR;
                        onResult(status);
                        onAddress.onAddress(status, status.isSuccess() ? geocoderResult.results.get(0) : null);
                    }
                });
    }

    private void onResult(RequestStatus status) {
        if (mShowToast && !status.isSuccess()) {
            Toast.makeText(mContext, status == RequestStatus.ZERO_RESULTS
                    ? R.string.geocoder_zero_result : R.string.geocoder_error, Toast.LENGTH_SHORT).show();
        }
    }
}
