/*
 * A persisted queue job that sends a geofence transition report again after the direct call in
 * GeofenceTransitionsIntentService threw a RetrofitError. It keeps the ids, transition, position,
 * bearing and mock flag as fields and makes the same UserApi.geofenceEvent call when the queue
 * runs it.
 */
package eu.quatavan.lib.gms;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.mqtt.api.MqttGeofencePush;
import eu.quatavan.rest.model.user.UserApi;

class PostGeofenceEventJob extends Job {

    private static final int PRIORITY = 1;

    private String[] mRequestId;
    private MqttGeofencePush.Transition mTransition;
    private double mLongitude, mLatitude;
    private float mBearing;
    private boolean mIsMock;

    PostGeofenceEventJob(String[] request, MqttGeofencePush.Transition transition, LatLng latLng, float bearing, boolean isMockLocation) {
        // requireNetwork holds the job until a network is available, and persist keeps it stored
        // in the job queue across app restarts.
        super(new Params(PRIORITY).requireNetwork().persist());
        mRequestId = request;
        mTransition = transition;
        // The position is kept as two doubles and rebuilt in onRun with latitude first.
        mLongitude = latLng.longitude;
        mLatitude = latLng.latitude;
        mBearing = bearing;
        mIsMock = isMockLocation;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Any throwable here goes to shouldReRunOnThrowable.
        UserApi.geofenceEvent(mRequestId, mTransition, new LatLng(mLatitude, mLongitude), mBearing, mIsMock);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Every throwable leads to a retry, delayed by an exponential backoff that starts from
        // 1000 ms and grows with runCount.
        return RetryConstraint.
                createExponentialBackoff(runCount, 1000);
    }
}
