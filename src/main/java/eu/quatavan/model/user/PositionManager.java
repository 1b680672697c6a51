/*
 * Tracks the last known position of other users, with one delegate per user id kept in a sparse
 * array and created on first use. A caller registers an OnLocationListener. The delegate either
 * answers at once from a location fresher than 30 seconds or asks the REST API, then subscribes to
 * the MQTT topic named in the reply. Pushes on that topic reach mMqttCallback, which the
 * constructor registers with OtoSession, and are applied on the main thread after a short delay. A
 * watchdog on the main looper runs every 30 seconds while listeners remain: it turns an unanswered
 * WAITING into NO_RESPONSE and requests an expired location again.
 */
package eu.quatavan.model.user;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.annimon.stream.Stream;
import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.base.IocApplication;
import eu.quatavan.lib.collection.IterableSparseArray;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.mqtt.MqttMessage;
import eu.quatavan.mqtt.api.MqttPositionPush;
import eu.quatavan.mqtt.service.MqttServiceDelegate;
import eu.quatavan.rest.model.user.RequestPositionResponse;
import eu.quatavan.rest.model.user.UserApi;
import eu.quatavan.rest.model.user.UserPositionStatus;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PositionManager {

    /**********************************************************************************************
     * STATIC MEMBERS
     *********************************************************************************************/

    private static final long EXPIRATION_MILLS = 30 * 1000;             // 30 seconds validity

    private static final String TAG = PositionManager.class.getName();
    /**
     * Eager singleton: loading this class runs the constructor, which also fetches the OtoSession
     * instance and registers the push callback.
     */
    private static PositionManager INSTANCE = new PositionManager();

    /**********************************************************************************************
     * MEMBERS
     *********************************************************************************************/

    private final IterableSparseArray<PositionManagerDelegate> mItems = new IterableSparseArray<>();

    /**********************************************************************************************
     * CREATE
     *********************************************************************************************/

    PositionManager() {
        // Field initializers run before the constructor body, so mMqttCallback is already assigned
        // when it is registered here.
        OtoSession
            .getInstance()
            .addCallback(mMqttCallback, MqttPositionPush.class);
    }

    /**********************************************************************************************
     * INSTANCE
     *********************************************************************************************/

    public static PositionManager getInstance() {
        return INSTANCE;
    }

    /**********************************************************************************************
     * METHODS
     *********************************************************************************************/

    public void requestPosition(int idUser, int idRoute, @NonNull OnLocationListener callback) {
        // The delegate is created if absent. Its requestPosition stores the route before
        // registering the listener, because registering may call the API and that call reads the
        // route.
        final PositionManagerDelegate delegate = this.getDelegate(idUser);
        delegate.requestPosition(idRoute, callback);
    }

    /**
     * Also creates an empty delegate for an unknown user. The result is null until a position has
     * been received.
     */
    public Location getLastLocation(int idUser) {
        return this.getDelegate(idUser).mLocation;
    }

    /**
     * A null listener is ignored by the delegate, but the delegate is still created.
     */
    public void addCallback(int idUser, @Nullable OnLocationListener callback) {
        this.getDelegate(idUser).addCallback(callback);
    }

    /**
     * Removes the listener from every user's delegate. Delegates stay in the map; a delegate's
     * watchdog ends itself on its next run once its list is empty.
     */
    public void removeCallback(@Nullable OnLocationListener callback) {
        Stream
            .range(0, mItems.size())
            .map(mItems::valueAt)
            .forEach(delegate -> delegate.removeCallback(callback));
    }

    PositionManagerDelegate getDelegate(int idUser) {
        return this.getDelegate(idUser, true);
    }

    /**
     * With create false an unknown id gives null. The push callback relies on this so it does not
     * start tracking users nobody asked about.
     */
    PositionManagerDelegate getDelegate(int idUser, boolean create) {
        if (create && mItems.get(idUser) == null) {
            mItems.put(idUser, new PositionManagerDelegate(idUser));
        }
        return mItems.get(idUser);
    }

    /**********************************************************************************************
     * LISTENER
     *********************************************************************************************/

    public interface OnLocationListener {
        /**
         * location can be null, for example after a WAITING reply that carried no position.
         */
        void onLocationUpdate(int idUser, UserPositionStatus status, Location location);
    }

    /**********************************************************************************************
     * MQTT CALLBACKS
     *********************************************************************************************/

    OtoSession.MqttCallback mMqttCallback = (final MqttMessage message) -> {
        if (message instanceof MqttPositionPush) {
            final MqttPositionPush push = (MqttPositionPush) message;
            Log.d(TAG, "MqttPositionPush: idUser="+push.idUser+", position="+push.position+", date="+push.date);

            // Pushes for users without a delegate are dropped.
            final PositionManagerDelegate delegate = getDelegate(push.idUser, false);
            if (delegate != null) delegate.handleResponse(push);
        }
    };

    /**********************************************************************************************
     * DELEGATE CLASS
     *********************************************************************************************/

    static class PositionManagerDelegate {

        /******************************************************************************************
         * STATIC MEMBERS
         *****************************************************************************************/

        private static final int MSG_LOCATION = 0x1;
        /**
         * Equal to the expiry time, so a watchdog tick that runs a full interval after the newest
         * fix finds that fix expired.
         */
        private static final long WATCHDOG_INTERVAL = EXPIRATION_MILLS;
        /**
         * Milliseconds to hold a push. handleDelayed drops any pending one, so in a burst only the
         * last push is applied.
         */
        private static final int SUBMIT_DELAY = 100;

        private static final String KEY_LOCATION = TAG+".KEY_LOCATION";
        private static final String KEY_STATUS = TAG+".KEY_STATUS";

        /******************************************************************************************
         * MEMBERS
         *****************************************************************************************/

        int mIdUser;
        /**
         * 0 means no route is known yet; requestPositionApi then does nothing.
         */
        int mIdRoute;
        Location mLocation;

        /**
         * null until the first status is set; canGetPosition treats null as "may fetch".
         */
        UserPositionStatus mStatus = null;
        /**
         * Guarded by synchronizing on the list itself in add, remove and notify.
         */
        final List<OnLocationListener> mListeners = new ArrayList<>();

        /**
         * Bound to the main looper, so delayed pushes and the watchdog both run on the main
         * thread.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_LOCATION) {
                    final UserPositionStatus status = (UserPositionStatus) msg.getData().getSerializable(KEY_STATUS);
                    final Location location = msg.getData().getParcelable(KEY_LOCATION);
                    // A push is applied only when it has both parts.
                    if (status != null && location != null) {
                        // The status is set first; addLocation then reschedules the watchdog,
                        // since COARSE does not do so in setStatus.
                        setStatus(status);
                        addLocation(location);
                        notifyCallbacks();
                    }
                }
            }
        };

        /**
         * Returning without reposting ends the cycle; addCallback restarts it when the list goes
         * from empty to one listener.
         */
        Runnable mWatchdog = () -> {
            if (mListeners.size() == 0) {
                Log.d(TAG, "Watchdog: No listeners...stopping.");
                return;
            }

            Log.d(TAG, "Watchdog: Starting...");

            // No status yet means no position was requested so far
            if (this.mStatus != null) {
                switch (this.mStatus) {
                    // setStatus(WAITING) reschedules the watchdog, so still WAITING here means
                    // about 30 seconds passed without a reply or a newer fix.
                    case WAITING:
                        Log.d(TAG, "Watchdog: Waiting "+ WATCHDOG_INTERVAL + " mills. Notifying activity with failure.");
                        setStatus(UserPositionStatus.NO_RESPONSE);
                        notifyCallbacks();
                        break;
                    // Statuses not listed, such as DECLINED or FORBIDDEN, are never retried by the
                    // watchdog.
                    case COARSE:
                    case FINE:
                    case NO_RESPONSE:
                        if (!isValidLocation()) {
                            Log.d(TAG, "Watchdog: Found expired location - request update");
                            requestPositionApi();
                        }
                }
            }

            // Reposts itself so checks continue every interval while listeners remain.
            mHandler.postDelayed(this.mWatchdog, WATCHDOG_INTERVAL);
        };

        /******************************************************************************************
         * CREATE
         *****************************************************************************************/

        PositionManagerDelegate(int idUser) {
            mIdUser = idUser;
        }

        /**
         * Removing first keeps this call from adding a second pending run, and moves the next tick
         * a full interval from now.
         */
        void startWatchdog() {
            Log.d(TAG, "Scheduling watchdog after "+WATCHDOG_INTERVAL);
            mHandler.removeCallbacks(mWatchdog);
            mHandler.postDelayed(mWatchdog, WATCHDOG_INTERVAL);
        }

        /**
         * Only WAITING restarts the watchdog, so the 30-second timeout counts from the moment of
         * the request.
         */
        void setStatus(@NonNull UserPositionStatus status) {
            mStatus = status;
            switch (mStatus) {
                case WAITING:
                    startWatchdog();
            }
        }

        void addLocation(@NonNull LatLng position, float bearing, Date date) {
            addLocation(createLocation(position, bearing, date));
        }

        /**
         * A bearing of 0 is treated as missing and derived from the previous position. For
         * example, a move due east gives about 90 degrees. A genuine due-north bearing of 0 is
         * also replaced this way.
         */
        void addLocation(@NonNull Location location) {
            if (location.getBearing() == 0 && mLocation != null) {
                location.setBearing(mLocation.bearingTo(location));
            }
            mLocation = location;

            // Restarting the watchdog makes the next expiry check fall 30 seconds after the newest
            // fix.
            startWatchdog();
        }

        public boolean isValidLocation() {
            return isValid(mLocation);
        }

        public void addCallback(@Nullable OnLocationListener callback) {
            if (callback != null) {
                synchronized (mListeners) {
                    // A listener is stored only once, but every call still runs
                    // requestPositionInternal below, so registering again gets a fresh answer.
                    if (!mListeners.contains(callback)) {
                        Log.d(TAG, "addCallback "+callback);
                        mListeners.add(callback);
                    }

                    // Also true when the only listener is registered again, which just reschedules
                    // the watchdog.
                    if (mListeners.size() == 1) {
                        startWatchdog();
                    }

                    requestPositionInternal(callback);
                }
            }
        }

        public void removeCallback(@Nullable OnLocationListener callback) {

            if (callback != null) {
                synchronized (mListeners) {

                    final Iterator<OnLocationListener> i = mListeners.iterator();
                    while (i.hasNext()) {
                        final OnLocationListener value = i.next();
                        // Removes every equal entry. It does not stop the watchdog; that happens
                        // on its next run.
                        if (value.equals(callback)) {
                            Log.d(TAG, "removeCallback "+callback);
                            i.remove();
                        }
                    }

                }
            }

        }

        /**
         * Every listener receives the same user id, status and current location, called
         * synchronously while the list lock is held.
         */
        void notifyCallbacks() {
            synchronized (mListeners) {
                Stream.of(mListeners)
                    .forEach(item -> item.onLocationUpdate(mIdUser, mStatus, mLocation));
            }
        }

        /******************************************************************************************
         * REQUEST POSITION
         *****************************************************************************************/

        boolean canGetPosition() {
            // Only FINE, COARSE or no status yet allow a fetch. WAITING avoids a duplicate
            // request, and final answers such as DECLINED are not fetched again.
            if (mStatus == null) return true;

            switch(mStatus) {
                case FINE:
                case COARSE:
                    return true;
                default:
                    return false;
            }
        }

        void requestPosition(int idRoute, OnLocationListener callback) {
            mIdRoute = idRoute;
            addCallback(callback);
        }

        /**
         * Example: status FINE with a fix 10 s old calls the listener at once; with a fix 40 s old
         * the API is called and the listener hears later through notifyCallbacks. With no status
         * and no location, the API is called.
         */
        void requestPositionInternal(OnLocationListener callback) {
            if (this.canGetPosition()) {
                if (this.isValidLocation()) {
                    callback.onLocationUpdate(mIdUser, mStatus, mLocation);
                }
                else {
                    this.requestPositionApi();
                }
            }
            else {
                // WAITING matches no case, so the listener waits for the reply, a push or the
                // watchdog's NO_RESPONSE.
                switch(mStatus) {
                    case NO_RESPONSE:
                    case NO_MOBILE_APP:
                    case ROUTE_EXPIRED:
                    case FORBIDDEN:
                    case DECLINED:
                        callback.onLocationUpdate(mIdUser, mStatus, mLocation);
                        break;
                }
            }
        }

        void requestPositionApi() {
            // Without a route the status is left unchanged and no request is made.
            if (mIdRoute == 0) return;
            // Setting WAITING before the call starts the 30-second timeout. On failure the status
            // stays WAITING until the watchdog turns it into NO_RESPONSE.
            setStatus(UserPositionStatus.WAITING);

            UserApi.requestPosition(mIdRoute, new RestCallback<RequestPositionResponse>() {
                @Override
                public void failure(RestError restError, RetrofitError error) {
                    restError.show();
                }

                @Override
                public void success(RequestPositionResponse result, Response response) {
                    handleResponse(result);
                }
            });
        }

        /**
         * Cancelling the pending message means that, of pushes less than 100 ms apart, only the
         * latest reaches the listeners.
         */
        void handleDelayed(UserPositionStatus status, Location location) {
            if (mHandler.hasMessages(MSG_LOCATION)) {
                mHandler.removeMessages(MSG_LOCATION);
            }

            final Bundle data = new Bundle();
            data.putSerializable(KEY_STATUS, status);
            data.putParcelable(KEY_LOCATION, location);

            Message msg = Message.obtain(null, MSG_LOCATION);
            msg.setData(data);

            // sendMessageDelayed makes this handler the message's target, so the null target given
            // to obtain does not matter.
            mHandler.sendMessageDelayed(msg, SUBMIT_DELAY);
        }

        /**
         * The status is set first so that WAITING restarts the watchdog. The position is optional.
         */
        void handleResponse(RequestPositionResponse result) {
            setStatus(result.status);

            if (result.position != null) {
                addLocation(result.position, result.bearing, result.date);
            }

            // For these statuses, later positions come as pushes on the topic named in the reply;
            // final statuses subscribe to nothing.
            switch(result.status) {
                case FINE:
                case WAITING:
                case COARSE:
                    MqttServiceDelegate.subscribe(IocApplication.getAppContext(), result.topic, MqttPositionPush.class);
                    break;
            }

            // Listeners are told of every reply, whatever its status.
            notifyCallbacks();
        }

        /**
         * Every push counts as COARSE, whatever the earlier REST status was, and it goes through
         * the delayed handler instead of straight to the listeners.
         */
        void handleResponse(MqttPositionPush mqttMessage) {
            final Location location = createLocation(mqttMessage.position, mqttMessage.bearing, mqttMessage.date);
            handleDelayed(UserPositionStatus.COARSE, location);
        }

        /******************************************************************************************
         * STATIC
         *****************************************************************************************/

        static Location createLocation(@NonNull LatLng position, float bearing, Date date) {
            // The provider name is a fixed label. A missing date stamps the fix with the current
            // time, so it counts as fresh for 30 seconds from receipt.
            final Location location = new Location("(dummy)");
            location.setLatitude(position.latitude);
            location.setLongitude(position.longitude);
            location.setBearing(bearing);
            location.setTime(date != null ? date.getTime() : System.currentTimeMillis());
            return location;
        }

        static boolean isValid(Location location) {
            // Example: a fix stamped 1,000,000 ms is valid while the clock is below 1,030,000 ms;
            // a null location is never valid.
            return location != null && new Date().before(new Date(location.getTime() + EXPIRATION_MILLS));
        }

    }
}
