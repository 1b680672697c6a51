/*
 * Handles geofence register and unregister pushes by passing the received areas to
 * GeofenceLocationService. After MqttPush's confirm-and-expiry check, the topic decides which
 * extra key carries the list, and the service is then started with it. The nested Transition enum
 * links the JSON names "enter" and "exit" to the Play services geofence transition constants.
 */
package eu.quatavan.mqtt.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.lib.gms.GeofenceArea;
import eu.quatavan.lib.gms.GeofenceLocationService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@Topic(any = {
        "{prefix_placeholder}/([a-f0-9]{32})/user/geofence/register",
        "{prefix_placeholder}/([a-f0-9]{32})/user/geofence/unregister"
})
public class MqttGeofencePush extends MqttPush {

    public List<GeofenceArea> areas;

    @Override
    public boolean handle(Context context) {
        if (super.handle(context)) {
            return true;
        } else {
            Bundle data = new Bundle();
            // Both topics map to this class, so the topic text is what tells them apart: any topic
            // containing "unregister" removes areas, and every other topic registers them.
            if (this.getTopic().contains("unregister")) {
                // The cast needs areas to be an ArrayList, which is what Gson creates for a List
                // field.
                data.putParcelableArrayList(GeofenceLocationService.KEY_UNREGISTER_GEOFENCES, (ArrayList<? extends Parcelable>) areas);
            } else {
                data.putParcelableArrayList(GeofenceLocationService.KEY_REGISTER_GEOFENCES, (ArrayList<? extends Parcelable>) areas);
            }

            Log.d("MqttGeofencePush", "Starting Geofence service...");
            Intent intent = new Intent(context, GeofenceLocationService.class);
            intent.putExtras(data);
            context.startService(intent);
            return true;
        }
    }

    public enum Transition {

        @SerializedName("enter")
        ENTER(Geofence.GEOFENCE_TRANSITION_ENTER),

        @SerializedName("exit")
        EXIT(Geofence.GEOFENCE_TRANSITION_EXIT);

        // Values of the Geofence transition constants.
        int mValue;

        Transition(int value) {
            this.mValue = value;
        }

        public String toString() {
            try {
                // Enum constants are fields named after name(), so this reads the constant's
                // @SerializedName, e.g. ENTER gives "enter"; for declared constants the catch is
                // never reached.
                Field enumField = this.getClass().getDeclaredField(this.name());
                SerializedName annotation = enumField.getAnnotation(SerializedName.class);
                return annotation.value();
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Linear scan; a value equal to neither transition constant throws
         * IllegalArgumentException.
         */
        public static Transition fromInt(int value) {
            for (Transition s : values()) {
                if (s.mValue == value) return s;
            }
            throw new IllegalArgumentException();
        }

        public int toInt() {
            return mValue;
        }
    }
}
