/*
 * Static helpers that store the geofence area map as one JSON string in a TrayPreferences store
 * and prune expired areas from it. loadFromPreferences reads the whole map and saveToPreferences
 * writes it back whole, so callers load, change and save the complete map; there is no per-area
 * update. The request and PendingIntent builders use the same trigger, request code and flags as
 * the private ones in GeofenceLocationService, so both produce the same PendingIntent.
 */
package eu.quatavan.lib.gms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.gson.reflect.TypeToken;

import eu.quatavan.rest.gson.Gson;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.grandcentrix.tray.TrayPreferences;

public class GeofenceManager {

    /**
     * Module name of the preference store, opened with version 1 by GeofencePreference.
     */
    private static final String PREFERENCE_ID = "eu.quatavan.GEOFENCES";

    private static final String TAG = GeofenceManager.class.getCanonicalName();
    /**
     * The entire area map lives under this single key.
     */
    private static final String KEY_GEOFENCES_LIST = GeofenceManager.class.getCanonicalName() + ".KEY_GEOFENCES_LIST";

    public static Map<String, GeofenceArea> loadFromPreferences(Context context, boolean filterExpired) {
        Log.d(TAG, "loadGeofenceAreasFromPreferences");
        // A missing key reads as "{}", which gives an empty map.
        String jsonMap = getSharedPreferences(context).getString(KEY_GEOFENCES_LIST, "{}");
        Map<String, GeofenceArea> geofenceList = Gson.getInstance().fromJson(jsonMap, new TypeToken<Map<String, GeofenceArea>>() {}.getType());
        // A null parse result is replaced by an empty LinkedHashMap, so callers never receive
        // null.
        if (geofenceList == null)
            geofenceList = new LinkedHashMap<>();

        Log.d(TAG, "loadGeofenceAreasFromPreferences: loaded size=" + geofenceList.size());

        // remove expired
        if (filterExpired) {
            // Pruning changes only the returned map; expired areas stay stored until the next save
            // overwrites them.
            filterExpired(geofenceList);
            Log.d(TAG, "loadGeofenceAreasFromPreferences: after filter expired size=" + geofenceList.size());
        }
        return geofenceList;
    }

    public static boolean saveToPreferences(Context context, Map<String, GeofenceArea> geofenceList) {
        GeofencePreference preference = getSharedPreferences(context);
        // The whole map is serialized again on every save, and the result is whatever the store's
        // put returns.
        String json = Gson.getInstance().toJson(geofenceList);
        return preference.put(KEY_GEOFENCES_LIST, json);
    }

    public static void filterExpired(Map<String, GeofenceArea> geofenceList) {
        Log.d(TAG, "filterExpired: before=" + geofenceList.size());
        // Removes entries through the iterator so the map can be changed while it is walked; the
        // caller's map is modified in place.
        Iterator<Map.Entry<String, GeofenceArea>> it = geofenceList.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, GeofenceArea> entry = it.next();
            if (entry.getValue().isExpired()) {
                it.remove();
            }
        }
        Log.d(TAG, "filterExpired: after=" + geofenceList.size());
    }

    public static PendingIntent getGeofencePendingIntent(Context context) {

        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }


    public static GeofencingRequest getGeofencingRequest(List<Geofence> geofenceList) {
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
     * Builds a new preference object on each call; none is cached.
     */
    public static GeofencePreference getSharedPreferences(Context context) {
        return new GeofencePreference(context);
    }

    public static class GeofencePreference extends TrayPreferences {
        public GeofencePreference(Context context) {
            super(context, PREFERENCE_ID, 1);
        }
    }
}
