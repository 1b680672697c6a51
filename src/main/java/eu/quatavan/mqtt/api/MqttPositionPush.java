/*
 * An outgoing position update built from a Location rather than received. The constructor fills in
 * the user id, position, bearing and current time, and attaches a push header with id 0, no
 * confirmation and an expiry expireOffset milliseconds from now.
 */
package eu.quatavan.mqtt.api;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.util.LatLngUtils;

@Topic("{prefix_placeholder}/([a-f0-9]{32})/user/position-update")
public class MqttPositionPush extends MqttPush {

    @SerializedName("idUser")
    public int idUser;

    @SerializedName("bearing")
    public float bearing;

    @SerializedName("position")
    public LatLng position;

    @SerializedName("date")
    public SqlDateTime date;

    public MqttPositionPush(int idUser, Location location, long expireOffset) {
        this.idUser = idUser;
        this.position = LatLngUtils.fromLocation(location);
        this.bearing = location.getBearing();
        this.date = new SqlDateTime(System.currentTimeMillis());
        // Because the id is 0, getId reports -1 for this message.
        this.push = new Push(0, false, new SqlDateTime(System.currentTimeMillis() + expireOffset));
    }

}
