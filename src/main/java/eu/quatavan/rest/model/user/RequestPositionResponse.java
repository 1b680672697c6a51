/*
 * Gson target for the requestPosition call: a status plus topic, user id, position, bearing and
 * time.
 */
package eu.quatavan.rest.model.user;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.rest.model.BaseApiResponse;

public class RequestPositionResponse extends BaseApiResponse {

    public String topic;
    public UserPositionStatus status;
    public int idUser;
    public LatLng position;
    public float bearing;
    public SqlDateTime date;

}
