/*
 * Keeps the app's saved geofence areas in step with Google Play location services, as a service
 * that can be started or bound. A start intent may carry a list to register and a list to
 * unregister. onStart stores both, reloads the saved map without expired areas and connects the
 * client. onConnected then sends queued removals, then the register list, then the unregister
 * list, or re-adds every saved area when neither list came. registerArea and unregisterArea change
 * the map, save it through GeofenceManager and then send an add or remove request. mLock counts
 * requests still awaiting onResult, and the service stops itself when that count is zero.
 */
package eu.quatavan.lib.gms;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsStates;

import eu.quatavan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeofenceLocationService extends Service
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {

    /**
     * The canonical class name doubles as the prefix of every bundle key below, so the keys cannot
     * clash with extras of other classes.
     */
    private static final String TAG = GeofenceLocationService.class.getCanonicalName();
    /**
     * IncomingHandler reads the area list from message data under this key for both message kinds;
     * unlike the two start-intent keys it is private.
     */
    private static final String KEY_GEOFENCES_LIST = TAG + ".KEY_GEOFENCES_LIST";
    /**
     * Start-intent extra holding a parcelable ArrayList of areas to add, or to update when an area
     * with the same identifier is already saved.
     */
    public static final String KEY_REGISTER_GEOFENCES = TAG + ".KEY_REGISTER_GEOFENCES";
    public static final String KEY_UNREGISTER_GEOFENCES = TAG + ".KEY_UNREGISTER_GEOFENCES";

    /**
     * Count of add or remove requests sent to location services whose onResult has not run yet. It
     * is raised just before each call and lowered again if that call throws SecurityException. It
     * is checked for zero before every stopSelf except the two after a permission failure.
     */
    private int mLock = 0;

    protected GoogleApiClient mGoogleApiClient;

    /**
     * Saved areas keyed by identifier, loaded in onStart and onBind. registerArea, unregisterArea
     * and addGeofences all dereference it, so one of those two must run first.
     */
    protected Map<String, GeofenceArea> mGeofenceList;

    /**
     * Its binder is what onBind returns, so bound clients reach registerArea and unregisterArea by
     * sending messages through it.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    /**
     * Filled from start extras and reset to null once onConnected applies it; null means the extra
     * was absent, which onConnected treats differently from an empty list.
     */
    private List<GeofenceArea> mGeofencesToRegister;
    private List<GeofenceArea> mGeofencesToUnregister;
    /**
     * Ids already dropped from the saved map whose removal could not be sent because the client
     * was disconnected; onConnected sends them before anything else.
     */
    private List<String> mGeofenceIdsToRemove;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
        // The client is built only on the first start or bind, so it is still null if neither
        // happened.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");

        // Both start entry points share onStart. START_NOT_STICKY asks the system not to recreate
        // the service if it is killed after this start.
        onStart(intent, startId);

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.v(TAG, "onStart");

        // register or unregister?
        Bundle extras = intent.getExtras();
        // A second start that arrives before onConnected replaces the pending list from the first.
        // If the key holds something other than a parcelable list, the field becomes null.
        if (extras != null){
            if (extras.containsKey(KEY_REGISTER_GEOFENCES)) {
                Log.v(TAG, "onStart: got KEY_REGISTER_GEOFENCES");
                mGeofencesToRegister = extras.getParcelableArrayList(KEY_REGISTER_GEOFENCES);
                Log.v(TAG, "onStart: got KEY_REGISTER_GEOFENCES, size=" + (mGeofencesToRegister != null ? mGeofencesToRegister.size() : 0));
            }
        }

        if (extras != null){
            if (extras.containsKey(KEY_UNREGISTER_GEOFENCES)) {
                mGeofencesToUnregister = extras.getParcelableArrayList(KEY_UNREGISTER_GEOFENCES);
                Log.v(TAG, "onStart: got KEY_UNREGISTER_GEOFENCES, size=" + (mGeofencesToUnregister != null ? mGeofencesToUnregister.size() : 0));
            }
        }

        // Reloaded on every start, replacing whatever map a bind or an earlier start loaded;
        // expired areas are dropped from memory only, since nothing is saved here.
        mGeofenceList = GeofenceManager.loadFromPreferences(this, true);
        Log.d(TAG, "Started");

        // The client outlives a single start, so later starts reuse the same instance and its
        // connection.
        if (this.mGoogleApiClient == null) {
            buildGoogleApiClient();
        }

        // When already connected no onConnected callback will come, so it is called directly with
        // a null bundle. While a connect is in progress the coming callback picks up the lists
        // just stored.
        if (this.mGoogleApiClient.isConnected()) {
            onConnected(null);
        } else if (!this.mGoogleApiClient.isConnecting()) {
            Log.v(TAG, "connecting...");
            this.mGoogleApiClient.connect();
        }
    }

    /**
     * The client reports to this service's onConnected and onConnectionFailed and asks only for
     * LocationServices.API; it is not connected here.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.v(TAG, "buildGoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding loads the map and builds the client but does not connect it. A message sent
        // before any start therefore saves the map changes, while addGeofences returns early and
        // removals are queued until a start connects.
        if (mGeofenceList == null) {
            mGeofenceList = GeofenceManager.loadFromPreferences(this, true);
        }
        if (mGoogleApiClient == null) {
            buildGoogleApiClient();
        }
        return mMessenger.getBinder();
    }

    /**
     * ConnectionCallbacks
     *
     * Handler for callback on connecting Google API Services
     *
     * @param bundle {@link Bundle}
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected: bundle=" + bundle);

        // The list is taken and the field cleared before sending, so the same ids are not sent
        // again on a later connect.
        if (mGeofenceIdsToRemove != null) {
            List<String> ids = mGeofenceIdsToRemove;
            mGeofenceIdsToRemove = null;
            removeGeofences(ids);
        }

        // Both lists are applied when both were sent, register first. With neither list, every
        // saved area is added again, which is how a start with no extras re-registers everything.
        if (mGeofencesToRegister == null && mGeofencesToUnregister == null) {
            addGeofences();
        }
        if (mGeofencesToRegister != null) {
            Log.d(TAG, "onConnected: mGeofencesToRegister=" + mGeofencesToRegister.size());
            registerArea(mGeofencesToRegister);
            mGeofencesToRegister = null;
        }
        if (mGeofencesToUnregister != null) {
            Log.d(TAG, "onConnected: mGeofencesToUnregister=" + mGeofencesToUnregister.size());
            unregisterArea(mGeofencesToUnregister);
            mGeofencesToUnregister = null;
        }

        // Zero means no request went out in this pass; for example, every listed area already
        // equalled its saved copy. Otherwise stopping waits for the last onResult.
        if (mLock == 0) {
            Log.d(TAG, "onConnected: nothing outstanding. Stopping!");
            this.stopSelf();
        }
    }

    /**
     * ConnectionCallbacks
     *
     * Handle for suspended
     *
     * @param i int
     * @see GoogleApiClient.ConnectionCallbacks#onConnectionSuspended(int)
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended: i=" + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed: i=" + connectionResult);
        // A failed connection sends nothing, so the service stops unless earlier requests still
        // await results; pending lists stay in memory only.
        if (mLock == 0) {
            this.stopSelf();
        }
    }

    @Override
    public void onResult(Status status) {
        // One outstanding request has finished. A failure is only logged as a readable message;
        // the map saved before the request is not rolled back.
        mLock--;
        Log.d(TAG, "onResult: status=" + status + ", lock=" + mLock);
        if (!status.isSuccess()) {
            Log.e(TAG, GeofenceErrorMessages.getErrorString(this, status.getStatusCode()));
        }

        if (mLock == 0) {
            Log.d(TAG, "Job done. Stopping!");
            this.stopSelf();
        }
    }

    /**
     * Wraps the single area in a list and takes the list path.
     */
    public void registerArea(GeofenceArea geofenceArea) {
        registerArea(Stream.of(geofenceArea).collect(Collectors.toList()));
    }

    public void registerArea(List<GeofenceArea> geofenceAreas) {
        Log.d(TAG, "registerArea: size=" + geofenceAreas.size());
        // Keeps only areas whose identifier is not saved or whose saved copy differs by equals.
        // For example, given A unchanged and B new, only B passes; if none pass, nothing is saved
        // or sent.
        List<GeofenceArea> insertOrUpdate = Stream.of(geofenceAreas)
                .filter(value -> {
                    return !mGeofenceList.containsKey(value.identifier)
                   || !mGeofenceList.get(value.identifier).equals(value);
                })
                .collect(Collectors.toList());

        if (insertOrUpdate.size() > 0) {
            Log.d(TAG, "registerArea: insertOrUpdate=" + insertOrUpdate.size());
            Stream.of(insertOrUpdate)
                    .forEach(value -> {
                        // put overwrites any saved entry with the same identifier.
                        mGeofenceList.put(value.identifier, value);
                    });

            // The map is written before location services answer, and the following request
            // carries every saved area, not only the changed ones.
            GeofenceManager.saveToPreferences(this, mGeofenceList);

            // assume success and update
            addGeofences();
        }
    }

    public void unregisterArea(List<GeofenceArea> geofenceAreas) {
        Log.d(TAG, "unregisterArea: size=" + geofenceAreas.size());
        // Matching is by identifier only, so an area whose other fields differ from the saved one
        // is still removed, and identifiers not saved are ignored.
        List<GeofenceArea> contains = Stream.of(geofenceAreas)
                .filter(value -> mGeofenceList.containsKey(value.identifier))
                .collect(Collectors.toList());
        if (contains.size() > 0) {
            Log.d(TAG, "registerArea: contains=" + contains.size());
            Stream.of(contains)
                    .forEach(value -> {
                        mGeofenceList.remove(value.identifier);
                    });

            // The ids are collected before saving; removeGeofences either sends them at once or
            // queues them until the next connect.
            List<String> ids = Stream.of(contains).map(value -> value.identifier).collect(Collectors.toList());
            GeofenceManager.saveToPreferences(this, mGeofenceList);

            removeGeofences(ids);
        }
    }

    /**
     * Wraps the single area in a list and takes the list path.
     */
    public void unregisterArea(GeofenceArea geofenceArea) {
        unregisterArea(Stream.of(geofenceArea).collect(Collectors.toList()));
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // An explicit component and request code 0 give the same PendingIntent on every call, and
        // FLAG_UPDATE_CURRENT keeps it while updating its extras. FLAG_MUTABLE lets location
        // services fill in the transition details.
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also, specifies how the geofence notifications are initially triggered.
     */
    private static GeofencingRequest getGeofencingRequest(List<Geofence> geofenceList) {
        // Builds the same request as GeofenceManager.getGeofencingRequest.
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(geofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * Adds geofences, which sets alerts to be notified when the device enters or exits one of the
     * specified geofences. Handles the success or failure results returned by addGeofences().
     */
    private void addGeofences() {
        String logTag = "addGeofences";
        Log.d(TAG, logTag);
        // When disconnected nothing is sent or queued; saved areas are added again on a later
        // onConnected that has no pending lists.
        if (!mGoogleApiClient.isConnected()) {
            Log.d(TAG, logTag + ": not connected");
            return;
        }

        // filter expired
        GeofenceManager.filterExpired(mGeofenceList);

        // The map was pruned in place just above but not saved. With nothing left, no request goes
        // out and mLock is unchanged, so the caller's zero check can stop the service.
        if (mGeofenceList.size() == 0) {
            Log.d(TAG, logTag + ": nothing to add");
            return;
        }

        Log.d(TAG, logTag + ": size=" + mGeofenceList.size());
        // One Geofence per saved area, built by the area itself, in the map's iteration order.
        List<Geofence> geofenceList = Stream.of(mGeofenceList)
                .map(value -> value.getValue().buildGeofence())
                .collect(Collectors.toList());

        try {
            // Raised before the call; the catch lowers it again because a call that throws never
            // registers the callback.
            mLock++;
            LocationServices.GeofencingApi.addGeofences(
                    mGoogleApiClient,
                    getGeofencingRequest(geofenceList),
                    getGeofencePendingIntent()
            ).setResultCallback(this); // Result processed in onResult().
            Log.d(TAG, logTag + ": added");
        } catch (SecurityException e) {
            mLock--;
            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
            Log.e(TAG, "Invalid location permission. You need to use ACCESS_FINE_LOCATION with geofences", e);
            // Stops at once, even if other requests are still outstanding.
            this.stopSelf();
        }
    }

    /**
     * Removes geofences, which stops further notifications when the device enters or exits
     * previously registered geofences.
     */
    private void removeGeofences(List<String> requestIds) {
        String logTag = "removeGeofences";
        Log.d(TAG, logTag);
        // When not connected, the ids are kept and removed from location services in onConnected,
        // since the caller has already dropped them from the saved map.
        if (!mGoogleApiClient.isConnected()) {
            Log.d(TAG, logTag + ": not connected");
            // The queue is created lazily, and repeated calls while disconnected append to it, so
            // an id can be queued more than once.
            if (mGeofenceIdsToRemove == null) {
                mGeofenceIdsToRemove = new ArrayList<>();
            }
            mGeofenceIdsToRemove.addAll(requestIds);
            return;
        }

        Log.d(TAG, "addGeofences: items=" + requestIds.size());

        // Counts the request the same way addGeofences does, including the rollback when
        // SecurityException is thrown.
        try {
            // Remove geofences.
            mLock++;
            LocationServices.GeofencingApi.removeGeofences(
                    mGoogleApiClient,
                    requestIds
            ).setResultCallback(this); // Result processed in onResult().
            Log.d(TAG, logTag + ": removed");
        } catch (SecurityException e) {
            mLock--;
            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
            Log.e(TAG, "Invalid location permission. You need to use ACCESS_FINE_LOCATION with geofences", e);
            this.stopSelf();
        }
    }

    /**
     * Created with no Looper argument, so it runs on the thread that built the service. Messages
     * therefore run registerArea and unregisterArea one at a time on that thread.
     */
    static class IncomingHandler extends Handler {
        /**
         * The what codes clients use; both read the area list from the message data under
         * KEY_GEOFENCES_LIST, and messages without it are ignored.
         */
        public static final int MSG_REGISTER_GEOFENCE = 1;
        public static final int MSG_UNREGISTER_GEOFENCE = 2;

        GeofenceLocationService mGeofenceLocationService;

        public IncomingHandler(GeofenceLocationService geofenceLocationService) {
            this.mGeofenceLocationService = geofenceLocationService;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what){
                case MSG_REGISTER_GEOFENCE:
                    Log.d(TAG, "Received MSG_REGISTER_GEOFENCE");
                    if (data != null && data.containsKey(KEY_GEOFENCES_LIST))
                        mGeofenceLocationService.registerArea(data.getParcelableArrayList(KEY_GEOFENCES_LIST));
                    break;
                case MSG_UNREGISTER_GEOFENCE:
                    Log.d(TAG, "Received MSG_UNREGISTER_GEOFENCE");
                    if (data != null && data.containsKey(KEY_GEOFENCES_LIST))
                        mGeofenceLocationService.unregisterArea(data.getParcelableArrayList(KEY_GEOFENCES_LIST));
                    break;
                default:
                    // Unknown codes go to the default Handler handling.
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Turns geofence status codes into string resources. Three codes have their own text, and
     * every other code, success included, gets the unknown-error string.
     */
    public static class GeofenceErrorMessages {

        private GeofenceErrorMessages() {
        }

        /**
         * Returns user-friendly message for the given GeofenceStatusCode
         *
         * @param context Context of the caller activity.
         * @param errorCode An error code returned from the Geofencing API.
         * @return The appropriate error message.
         */
        public static String getErrorString(Context context, int errorCode) {
            Resources mResources = context.getResources();
            switch (errorCode) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    return mResources.getString(R.string.geofence_not_available);
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    return mResources.getString(R.string.geofence_too_many_geofences);
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    return mResources.getString(R.string.geofence_too_many_pending_intents);
                default:
                    return mResources.getString(R.string.unknown_geofence_error);
            }
        }

        /**
         * Puts each present and usable flag of the settings states on one line for logging.
         */
        public static String toString(LocationSettingsStates locationSettingsStates) {
            return "LocationSettingsStates[" +
                    ", gpsPresent=" + locationSettingsStates.isGpsPresent() +
                    ", gpsUsable=" + locationSettingsStates.isGpsUsable() +
                    ", networkLocationPresent=" + locationSettingsStates.isNetworkLocationPresent() +
                    ", networkLocationUsable=" + locationSettingsStates.isNetworkLocationUsable() +
                    ", locationPresent=" + locationSettingsStates.isLocationPresent() +
                    ", locationUsable=" + locationSettingsStates.isLocationUsable() +
                    ", blePresent=" + locationSettingsStates.isBlePresent() +
                    ", bleUsable=" + locationSettingsStates.isBleUsable() +
                    "]";
        }

    }
}
