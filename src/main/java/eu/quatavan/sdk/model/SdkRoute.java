/*
 * Represents a planned route with origin, destination and polyline, and drives its lifecycle from
 * server registration through GPS tracking to a closed state. postRouteRequest registers the route
 * and, on success, stores its ids and moves to REGISTERED. startTracking needs an opened state; it
 * may start the MQTT service and starts a GPS tracker whose location updates post track requests.
 * Every state change passes through changeState under a lock, any closed state stops tracking, and
 * callbacks run later on the main thread.
 */
package eu.quatavan.sdk.model;

import android.os.Handler;
import android.os.Looper;

import com.qonect.protocols.mqtt.MqttServiceDelegate;

import eu.quatavan.sdk.SdkException;
import eu.quatavan.sdk.api.provider.OtoApiTask;
import eu.quatavan.sdk.api.response.RouteAddResponse;
import eu.quatavan.sdk.api.response.TrackResponse;
import eu.quatavan.sdk.api.url.RouteUrl;
import eu.quatavan.sdk.util.OtoGPSTracker;
import eu.quatavan.util.Validate;

import java.util.ArrayList;
import java.util.List;

public class SdkRoute {

    /**
     * Limit for passesNearPoint, in whatever units SdkLonLat.distance returns.
     */
    private static final int RESERVATION_POINT_MAX_DISTANCE = 300;

    private String mOrigin = null;
    private String mDestination = null;
    private int mDistance;
    private int mDuration;
    private int mRooms;
    private int mOptions;
    private SdkPolyline mPolyline = null;
    private SdkLonLat mCurrentLocation = null;

    /**
     * Zero means no registered route: location updates are not reported while it is zero.
     */
    private int mIdRoute = 0;
    private int mIdRouteGis = 0;

    private SessionState mState = null;
    /**
     * Guards state transitions only; mCallbacks is guarded separately by locking the list itself.
     */
    private final Object mLock = new Object();
    private final List<SessionCallback> mCallbacks;

    private Handler mHandler = null;
    private OtoGPSTracker mGpsTracker = null;

    public SdkRoute(String origin, String destination, SdkPolyline polyline, int distance, int duration, int rooms, int options) {
        mOrigin = origin;
        mDestination = destination;
        mPolyline = polyline;
        mDistance = distance;
        mDuration = duration;
        mRooms = rooms;
        mOptions = options;
        // The polyline's first point is the starting location, so a null polyline throws here.
        mCurrentLocation = mPolyline.getPoint(0);
        mState = SessionState.CREATED;
        mCallbacks = new ArrayList<SessionCallback>();
        // callbacks and API requests are posted to the main thread
        mHandler = new Handler(Looper.getMainLooper());
    }

    public String getOrigin() { return mOrigin; }

    public String getDestination() { return mDestination; }

    public int getDistance() { return mDistance; }

    public int getDuration() { return mDuration; }

    public int getRooms() { return mRooms; }

    public int getOptions() { return mOptions; }

    public SdkPolyline getPolyline() { return mPolyline; }

    /**
     * Requires REGISTERED or TRACKING, so postRouteRequest must succeed first.
     */
    public void startTracking() {

        if (!mState.isOpened())
            throw new SdkException("Tracking cannot be started if route has not been registered");

        SdkSession session = SdkSession.getActiveSession();
        Validate.notNull(session, "session");

        SdkUser user = session.getActiveUser();
        Validate.notNull(user, "user");

        // MQTT runs only for a registered, logged-in user; user id 42 gives topic
        // "otodojazd/sdk/42/#", where "#" matches every subtopic.
        if (user.isRegistered() && session.getState().isLogged()) {
            String[] topics = {String.format("otodojazd/sdk/%d/#", user.getIdUser())};
            MqttServiceDelegate.startService(SdkSession.getStaticContext().getApplicationContext(), topics);
        }

        // The tracker is created once and reused by later start and stop calls.
        if (mGpsTracker == null) {
            mGpsTracker = new OtoGPSTracker(SdkSession.getStaticContext().getApplicationContext()) {
                @Override
                public void onLocationChanged(final SdkLonLat location) {
                    if (mIdRoute != 0) {
                        mCurrentLocation = location;
                        postCurrentLocationRequest();
                    }
                }
            };
        }

        // A failure moves to a closed state, and postStateChange then calls stopTracking.
        if (!mGpsTracker.startService("passive")) {
            changeState(SessionState.CLOSED_TRACKING_FAILED, null, new SdkException("Cannot start tracking service"));
            return;
        }

        changeState(SessionState.TRACKING, null, null);
    }

    /**
     * Returns to REGISTERED only from an open state, so ENDED or a failure state stays in place.
     * The MQTT service is stopped even if no tracker was ever created.
     */
    public void stopTracking() {
        if (mGpsTracker != null) {
            mGpsTracker.stopService();
            if (!mState.isClosed())
                changeState(SessionState.REGISTERED, null, null);
        }

        MqttServiceDelegate.stopService(SdkSession.getStaticContext().getApplicationContext());
    }

    /**
     * Builds and runs the add request on the main thread; the listener decides the resulting
     * state.
     */
    protected void postRouteRequest() {

        OtoApiTask.OnApiResponseExListener<RouteAddResponse> l = new OtoApiTask.OnApiResponseExListener<RouteAddResponse>() {
            @Override
            public void onApiResponse(final RouteAddResponse result) {

                // Cleared first so an empty or failed response leaves no stale id for location
                // reports.
                mIdRoute = 0;

                if (result == null) {
                    changeState(SessionState.CLOSED_REGISTER_FAILED, null, new SdkException("Empty response"));
                }
                else if (result.isFailed()) {
                    changeState(SessionState.CLOSED_REGISTER_FAILED, null, new SdkException(result.getStatus().getErrorsAsString()));
                }
                else {
                    mIdRoute = result.idRoute;
                    mIdRouteGis = result.idRouteGis;
                    changeState(SessionState.REGISTERED, result, null);
                }
            }
        };

        Runnable task = new Runnable() {
            @Override
            public void run() {
                RouteUrl url = RouteUrl.forAdd(SdkRoute.this);
                OtoApiTask.factory(RouteAddResponse.class, l).execute(url);
            }
        };

        runWithHandler(mHandler, task);
    }

    /**
     * Sends the current location for the registered route; the server can end the route through
     * its reply.
     */
    protected void postCurrentLocationRequest() {

        OtoApiTask.OnApiResponseExListener<TrackResponse> l = new OtoApiTask.OnApiResponseExListener<TrackResponse>() {

            @Override
            public void onApiResponse(final TrackResponse result) {

                // A null response is ignored; keepTracking 0 moves to ENDED, which stops tracking.
                if ((result != null) && (result.keepTracking == 0)) {
                    changeState(SessionState.ENDED, null, null);
                }
            }
        };

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // mCurrentLocation is read when the task runs, so it may be newer than the update
                // that posted it.
                RouteUrl url = RouteUrl.forTrack(mIdRoute, mIdRouteGis, mCurrentLocation);
                OtoApiTask.factory(TrackResponse.class, l).execute(url);
            }
        };

        runWithHandler(mHandler, task);
    }

    final public SessionState getState() {
        return mState;
    }

    final public void addCallback(final SessionCallback callback) {
        synchronized (mCallbacks) {
            // Null and already-registered callbacks are ignored.
            if ((callback != null) && (!mCallbacks.contains(callback))) {
                mCallbacks.add(callback);
            }
        }
    }

    final public void removeCallback(final SessionCallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    final public boolean passesNearPoint(final SdkLonLat point) {
        return distanceWithin(point) <= RESERVATION_POINT_MAX_DISTANCE;
    }

    /**
     * Measures from the point to the polyline point returned by getNearestTo.
     */
    final public double distanceWithin(final SdkLonLat point) {
        int idx = mPolyline.getNearestTo(point);
        SdkLonLat closestPoint = mPolyline.getPoint(idx);
        return point.distance(closestPoint);
    }

    /**
     * Holds the lock so the old state seen by callbacks matches the one replaced.
     */
    final private void changeState(SessionState newState, RouteAddResponse response, SdkException exception) {
        synchronized (mLock) {
            SessionState oldState = mState;
            mState = newState;
            postStateChange(oldState, newState, response, exception);
        }
    }

    /**
     * stopTracking does not change state again here because the new state is already closed, so
     * there is no recursion.
     */
    private void postStateChange(final SessionState oldState, final SessionState newState,
                                 final RouteAddResponse response, final SdkException exception) {

        if (newState.isClosed()) {
            stopTracking();
        }

        synchronized (mCallbacks) {
            // The list is walked on the main thread, and each callback is posted as its own
            // message, so callbacks run after messages already queued.
            Runnable runCallbacks = new Runnable() {
                @Override
                public void run() {
                    for (SessionCallback callback : mCallbacks) {
                        final Runnable closure = new Runnable() {
                            @Override
                            public void run() {
                                callback.call(oldState, newState, response, exception);
                            }
                        };

                        runWithHandler(mHandler, closure);
                    }
                }
            };

            runWithHandler(mHandler, runCallbacks);
        }
    }

    /**
     * Posts to mHandler; nothing runs if it is null.
     */
    private void runWithHandler(Handler handler, Runnable runnable) {
        if (mHandler != null)
            mHandler.post(runnable);
    }

    /**
     * response is non-null only for the REGISTERED transition after a successful registration.
     */
    public interface SessionCallback {
        void call(SessionState oldState, SessionState newState, RouteAddResponse response, SdkException exception);
    }

    /**
     * isCreated covers CREATED and REGISTERING, isOpened covers REGISTERED and TRACKING, and every
     * other state, ENDED included, counts as closed.
     */
    public enum SessionState {
        CREATED,
        REGISTERING,
        REGISTERED,
        TRACKING,
        CLOSED_REGISTER_FAILED,
        CLOSED_TRACKING_FAILED,
        CLOSED,
        ENDED;

        public boolean isCreated() {
            return equals(CREATED) || equals(REGISTERING);
        }

        public boolean isOpened() {
            return equals(REGISTERED) || equals(TRACKING);
        }

        public boolean isClosed() {
            return !isCreated() && !isOpened();
        }
    }
}
