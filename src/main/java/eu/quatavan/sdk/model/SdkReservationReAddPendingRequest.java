/*
 * Wraps a reservation's pending request and passes every call through to it, so accepting,
 * cancelling, reading the data and adding status callbacks all act on that one request. The
 * wrapper keeps no state of its own besides it and its own request code.
 */
package eu.quatavan.sdk.model;

import android.os.Parcel;

import eu.quatavan.sdk.api.response.ReservationResponse;

/**
 * Asks the driver whether to keep a reservation on the route's new way (accept, which adds it
 * again) or to cancel it. The answer changes the reservation's own request.
 */
public class SdkReservationReAddPendingRequest extends SdkPendingRequest {

    public static final int REQUEST_CODE = 23668;

    private final SdkReservationPendingRequest mReservation;

    public SdkReservationReAddPendingRequest(SdkReservationPendingRequest reservation) {
        mReservation = reservation;
    }

    @Override
    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public ReservationResponse getRequestData() {
        return mReservation.getRequestData();
    }

    public void addStatusCallback(SdkReservationPendingRequest.StatusCallback callback) {
        mReservation.addStatusCallback(callback);
    }

    public void accept() {
        mReservation.accept();
    }

    public void cancel() {
        mReservation.cancel();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the wrapped request, with no marker of its own, so CREATOR must read it back
        // with the reservation's creator and wrap it again; changing either side alone breaks the
        // other.
        mReservation.writeToParcel(dest, flags);
    }

    public static final Creator<SdkReservationReAddPendingRequest> CREATOR = new Creator<SdkReservationReAddPendingRequest>() {
        public SdkReservationReAddPendingRequest createFromParcel(Parcel source) {
            return new SdkReservationReAddPendingRequest(SdkReservationPendingRequest.CREATOR.createFromParcel(source));
        }

        public SdkReservationReAddPendingRequest[] newArray(int size) {
            return new SdkReservationReAddPendingRequest[size];
        }
    };
}
