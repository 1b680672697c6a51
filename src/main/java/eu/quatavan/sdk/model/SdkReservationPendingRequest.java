package eu.quatavan.sdk.model;

import android.os.Parcel;

import eu.quatavan.sdk.SdkException;
import eu.quatavan.sdk.api.provider.OtoApiTask;
import eu.quatavan.sdk.api.response.ReservationDecisionResponse;
import eu.quatavan.sdk.api.response.ReservationResponse;
import eu.quatavan.sdk.api.url.ReservationUrl;

import java.util.ArrayList;
import java.util.List;

/**
 * A passenger's reservation on the driver's route, waiting for the driver to accept or decline
 * it. Each answer is sent to the server; its callbacks learn the new state, or the error with the
 * state unchanged.
 */
public class SdkReservationPendingRequest extends SdkPendingRequest {

    public static final int REQUEST_CODE = 23667;

    public enum ReservationState {
        WAITING,
        ACCEPTED,
        DECLINED,
        CANCELLED
    }

    public interface StatusCallback {
        void onReservationStateChange(ReservationState state, SdkException exception);
    }

    private final ReservationResponse mRequestData;
    private ReservationState mState = ReservationState.WAITING;
    private final List<StatusCallback> mCallbacks = new ArrayList<>();

    public SdkReservationPendingRequest(ReservationResponse requestData) {
        mRequestData = requestData;
    }

    @Override
    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public ReservationResponse getRequestData() {
        return mRequestData;
    }

    public ReservationState getState() {
        return mState;
    }

    /**
     * Where the passenger gets in.
     */
    public ReservationResponse.PartialAddress getPickupLocation() {
        return mRequestData.partial.from;
    }

    public void addStatusCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void accept() {
        send(ReservationUrl.forAccept(mRequestData.idReservation), ReservationState.ACCEPTED);
    }

    public void decline() {
        send(ReservationUrl.forDecline(mRequestData.idReservation), ReservationState.DECLINED);
    }

    public void cancel() {
        send(ReservationUrl.forCancel(mRequestData.idReservation), ReservationState.CANCELLED);
    }

    private void send(ReservationUrl url, final ReservationState state) {
        OtoApiTask.factory(ReservationDecisionResponse.class, new OtoApiTask.OnApiResponseExListener<ReservationDecisionResponse>() {
            @Override
            public void onApiResponse(ReservationDecisionResponse result) {
                SdkException exception = null;
                if (result == null) {
                    exception = new SdkException("Empty response");
                } else if (result.isFailed()) {
                    exception = new SdkException(result.getStatus().getErrorsAsString());
                } else {
                    mState = state;
                }
                for (StatusCallback callback : new ArrayList<>(mCallbacks)) {
                    callback.onReservationStateChange(mState, exception);
                }
            }
        }).execute(url);
    }

    /**
     * The same reservation is the same request.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof SdkReservationPendingRequest
                && ((SdkReservationPendingRequest) other).mRequestData.idReservation == mRequestData.idReservation;
    }

    @Override
    public int hashCode() {
        return mRequestData.idReservation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mRequestData);
    }

    public static final Creator<SdkReservationPendingRequest> CREATOR = new Creator<SdkReservationPendingRequest>() {
        public SdkReservationPendingRequest createFromParcel(Parcel source) {
            return new SdkReservationPendingRequest((ReservationResponse) source.readSerializable());
        }

        public SdkReservationPendingRequest[] newArray(int size) {
            return new SdkReservationPendingRequest[size];
        }
    };
}
