/*
 * Holds one circular geofence (identifier, transition types, centre, radius and optional expiry)
 * and converts it into a Play services Geofence. It can travel both as a Parcelable and through
 * Java serialization, and the LatLng centre is written by hand as two doubles for the latter.
 * Equality and hash code depend only on the identifier.
 */
package eu.quatavan.lib.gms;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.annimon.stream.Stream;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.mqtt.api.MqttGeofencePush;
import eu.quatavan.rest.gson.SqlDateTime;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GeofenceArea implements Parcelable, Serializable {

    private static final long serialVersionUID = 34234L;

    public int id;
    public String identifier;
    public List<MqttGeofencePush.Transition> transitions;
    /**
     * Left out of default serialization; writeObject and readObject carry it as latitude then
     * longitude, and both must keep that order.
     */
    public transient LatLng point;
    public int radius;

    public SqlDateTime dtExpire;

    /**
     * Equality based on the identifier attribute
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof GeofenceArea) {
            GeofenceArea otherGeofence = (GeofenceArea) other;
            return this.identifier.equals(otherGeofence.identifier);
        } else {
            return super.equals(other);
        }
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares identifiers only.
        return identifier == null ? 0 : identifier.hashCode();
    }

    public boolean isExpired() {
        // A null expiry never expires.
        return dtExpire != null && new Date().after(dtExpire);
    }

    public Geofence buildGeofence() {
        // ORs the transition values together; for example, values 1 and 2 give 3, and an empty
        // list gives 0.
        int tt = Stream.of(transitions)
            .mapToInt(MqttGeofencePush.Transition::toInt)
            .reduce(0, (acc, t) -> acc | t);

        // -1 is Geofence.NEVER_EXPIRE; otherwise the duration is the time left from now, e.g. an
        // expiry ten minutes ahead gives 600000 ms, and an expiry already past gives a negative
        // value.
        long durationMillis = -1;
        if (dtExpire != null) {
            durationMillis = dtExpire.getTime() - new Date().getTime();
        }

        Log.d("GeofenceArea", "buildGeofence: identifier=" + identifier + ", lat=" + point.latitude + ", lon=" + point.longitude + ", transition=" + tt + ", expirationDuration=" + durationMillis);

        return new Geofence.Builder()
                // Set the request ID of the geofence. This is a string to identify this geofence.
                .setRequestId(identifier)
                .setCircularRegion(
                        point.latitude,
                        point.longitude,
                        radius
                )
                .setExpirationDuration(durationMillis)
                .setTransitionTypes(tt)
                .build();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeDouble(point.latitude);
        out.writeDouble(point.longitude);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        point = new LatLng(in.readDouble(), in.readDouble());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor field for field.
        dest.writeInt(this.id);
        dest.writeString(this.identifier);
        dest.writeList(this.transitions);
        dest.writeParcelable(this.point, flags);
        dest.writeInt(this.radius);
        dest.writeSerializable(this.dtExpire);
    }

    protected GeofenceArea(Parcel in) {
        this.id = in.readInt();
        this.identifier = in.readString();
        this.transitions = new ArrayList<>();
        // Reads into a fresh list, using the Transition class loader to restore its elements.
        in.readList(this.transitions, MqttGeofencePush.Transition.class.getClassLoader());
        this.point = in.readParcelable(LatLng.class.getClassLoader());
        this.radius = in.readInt();
        this.dtExpire = (SqlDateTime) in.readSerializable();
    }

    public static final Parcelable.Creator<GeofenceArea> CREATOR = new Parcelable.Creator<GeofenceArea>() {
        @Override
        public GeofenceArea createFromParcel(Parcel source) {
            return new GeofenceArea(source);
        }

        @Override
        public GeofenceArea[] newArray(int size) {
            return new GeofenceArea[size];
        }
    };
}
