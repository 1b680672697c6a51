package eu.quatavan.lib.gms;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.annimon.stream.Stream;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.R;
import eu.quatavan.base.IocApplication;
import eu.quatavan.mqtt.api.MqttGeofencePush;
import eu.quatavan.rest.model.user.UserApi;
import eu.quatavan.util.LatLngUtils;

import retrofit.RetrofitError;

/**
 * Listener for geofence transition changes.
 *
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition. Reports the event to the
 * backend, queueing it as a job if the request fails.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    /**
     * Also names the IntentService worker thread.
     */
    protected static final String TAG = "GeofenceTransitionsIS";

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public GeofenceTransitionsIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    /**
     * Handles incoming intents.
     * @param intent sent by Location Services. This Intent is provided to Location
     *               Services (inside a PendingIntent) when addGeofences() is called.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent: intent=" + intent);
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An errored event is logged and dropped; nothing is reported or queued.
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceLocationService.GeofenceErrorMessages.getErrorString(this,
                    geofencingEvent.getErrorCode());
            Log.d(TAG, "onHandleIntent: errorCode=" + geofencingEvent.getErrorCode() + ", message=" + errorMessage);
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Only enter and exit are reported. Dwell or any other value goes to the else branch and
        // is only logged.
        Log.d(TAG, "onHandleIntent: geofenceTransition" + geofenceTransition);

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Get the geofences that were triggered. A single event can trigger
            // multiple geofences.
            String[] triggeringGeofencesIdsList = Stream.of(geofencingEvent.getTriggeringGeofences())
                    .map(Geofence::getRequestId)
                    .toArray(String[]::new);

            MqttGeofencePush.Transition transition = MqttGeofencePush.Transition.fromInt(geofenceTransition);
            LatLng latLng = LatLngUtils.fromLocation(geofencingEvent.getTriggeringLocation());
            float bearing = geofencingEvent.getTriggeringLocation().getBearing();
            boolean isMock;
            // Before API 18 a location has no mock flag, so the global ALLOW_MOCK_LOCATION setting
            // decides. Any value other than "0" counts as mock.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                isMock = geofencingEvent.getTriggeringLocation().isFromMockProvider();
            } else {
                isMock = !Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
            }

            // Log the transition details.
            Log.i(TAG, transition.toString() + ": " + TextUtils.join(", ", triggeringGeofencesIdsList) + ": " + isMock);

            // Synchronous call on the worker thread. Only a RetrofitError queues the event as a
            // job; any other exception is not caught here.
            try {
                UserApi.geofenceEvent(triggeringGeofencesIdsList, transition, latLng, bearing, isMock);
            } catch (RetrofitError e) {
                // Put it in the job queue.
                PostGeofenceEventJob postGeofenceEventJob = new PostGeofenceEventJob(
                        triggeringGeofencesIdsList,
                        transition, latLng, bearing, isMock);
                IocApplication.getInstance().getJobManager().addJob(postGeofenceEventJob);
            }
        } else {
            // Log the error.
            // Normally here we should do something with an error, but we are just going to log it.
            Log.e(TAG, getString(R.string.geofence_transition_invalid_type, geofenceTransition));
        }
    }

}
