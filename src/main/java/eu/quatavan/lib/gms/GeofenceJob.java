/*
 * Abstract persistent job that connects a Play services client to add or remove geofences.
 * Subclasses supply onConnected, since this class declares the callback interface without
 * implementing it, and call addGeofences or removeGeofences there. The outcome reaches onRun
 * through the shared latch and error message, which onResult and onConnectionFailed set. Failed
 * runs are retried with exponential backoff up to a run-count limit.
 */
package eu.quatavan.lib.gms;

import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base job that connects a GoogleApiClient and adds or removes geofences. onRun blocks until a
 * status or connection failure counts down the latch or 30 s pass.
 */
public abstract class GeofenceJob extends Job implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    private static final String TAG = GeofenceJob.class.getCanonicalName();
    private static final int PRIORITY = 1;

    /**
     * Transient because the persisted job must not store the client or latch; both are rebuilt on
     * each run. They are volatile because callbacks write them while onRun reads them.
     */
    protected transient volatile GoogleApiClient mGoogleApiClient;
    protected transient volatile CountDownLatch mLatch;
    private transient volatile String mErrorMessage;

    public GeofenceJob() {
        // Priority 1; the job runs only with network and is persisted, so it survives restarts.
        super(new Params(PRIORITY).requireNetwork().persist());
    }

    @Override
    public void onAdded() {
        // empty
    }

    protected void buildGoogleApiClient() {
        Log.v(TAG, "buildGoogleApiClient");

        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "onConnectionSuspended: cause=" + cause);

        // A suspension throws from the callback instead of recording a message and counting down.
        throw new RuntimeException("onConnectionSuspended: cause=" + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed: i=" + connectionResult);

        // The message is set before the countdown so that onRun sees it once await returns.
        mErrorMessage = "onConnectionFailed: connectionResult=" + connectionResult.getErrorMessage();
        mLatch.countDown();
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // nothing
    }

    @Override
    public void onResult(Status status) {
        Log.d(TAG, "onResult: status=" + status);

        // A successful status releases the wait in onRun; any other status is logged and
        // recorded before releasing it, so onRun throws.
        if (status.isSuccess()) {
            mLatch.countDown();
        } else {
            // Translate the status code into an error message
            String errorMessage = GeofenceLocationService.GeofenceErrorMessages.getErrorString(getApplicationContext(),
                status.getStatusCode());
            Log.e(TAG, errorMessage);

            mErrorMessage = errorMessage;
            mLatch.countDown();
        }
    }

    protected void addGeofences(List<GeofenceArea> geofencesToAdd) {
        Log.d(TAG, "addGeofences");

        // Must be called after connecting; an empty list counts down at once, so the run succeeds
        // with no API call.
        if (!mGoogleApiClient.isConnected()) {
            throw new RuntimeException("Not connected");
        } else if (geofencesToAdd.size() == 0) {
            mLatch.countDown();
            return;
        }

        Log.d(TAG, "addGeofences: size=" + geofencesToAdd.size());
        // Expiry durations are computed now, at submission time.
        List<Geofence> geofences = Stream.of(geofencesToAdd)
                .map(GeofenceArea::buildGeofence)
                .collect(Collectors.toList());

        try {
            // The pending result reports back to this job's onResult.
            LocationServices.GeofencingApi.addGeofences(
                mGoogleApiClient,
                GeofenceManager.getGeofencingRequest(geofences),
                GeofenceManager.getGeofencePendingIntent(getApplicationContext())
            ).setResultCallback(this);

            Log.d(TAG, "addGeofences: added");
        } catch (SecurityException securityException) {
            Log.e(TAG, "Invalid location permission. " +
                "You need to use ACCESS_FINE_LOCATION with geofences", securityException);

            // A missing location permission surfaces as an unchecked exception.
            throw new RuntimeException(securityException);
        }
    }

    protected void removeGeofences(List<String> geofencesToRemove) {
        Log.d(TAG, "removeGeofences");

        if (!mGoogleApiClient.isConnected()) {
            Log.d(TAG, "removeGeofences: not connected");

            throw new RuntimeException("Not connected");
        }

        Log.d(TAG, "addGeofences: items=" + geofencesToRemove.size());
        try {
            // Geofences are removed by request ID, i.e. the GeofenceArea identifiers.
            LocationServices.GeofencingApi.removeGeofences(
                mGoogleApiClient,
                geofencesToRemove
            ).setResultCallback(this);

            Log.d(TAG, "removeGeofences: removed");
        } catch (SecurityException securityException) {
            Log.e(TAG, "Invalid location permission. " +
                "You need to use ACCESS_FINE_LOCATION with geofences", securityException);

            throw new RuntimeException(securityException);
        }
    }

    @Override
    public void onRun() throws Throwable {
        // Each run gets a new latch with count 1, so one successful status ends the wait. The
        // run throws if no status arrives within 30 s or a failure was recorded.
        mLatch = new CountDownLatch(1);
        // Clears any message left from an earlier attempt so that a retry starts clean.
        mErrorMessage = null;
        buildGoogleApiClient();
        mGoogleApiClient.connect();

        try {
            if (!mLatch.await(30, TimeUnit.SECONDS)) {
                throw new RuntimeException("Timed out waiting for geofence status");
            }
            if (mErrorMessage != null) {
                throw new RuntimeException(mErrorMessage);
            }
        } finally {
            // The client is disconnected in finally, so timeouts and failures still release it.
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // With a run count above 10, no retry follows, so there are at most eleven runs; otherwise
        // the delay backs off exponentially from a 1000 ms base.
        if (runCount > 10) {
            return new RetryConstraint(false);
        } else {
            return RetryConstraint.createExponentialBackoff(runCount, 1000L);
        }
    }
}
