/*
 * Replacement server (a stand-in for the app's backend, which cannot be had): the endpoints of the
 * app's background jobs. A geofence transition that the app reports (entering or leaving one of the
 * areas a geofence/register push gave it) is stored for the logged-in user with where and when it
 * happened. The push token and the heartbeat's checkLogin are served by ReplacementServer itself.
 */
package server;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.List;

final class BackgroundEndpoints {

    /** A reported transition: the areas' identifiers, 1 = entered or 2 = left, the "lng lat" position. */
    static class GeofenceEvent {
        int idUser;
        List<String> identifiers;
        int transition;
        String position;
        Float bearing;
        boolean mock;
        String date;
    }

    private BackgroundEndpoints() {
    }

    static void register(ReplacementServer server) {
        server.endpoint("/api/rest/v2/user/geofenceEvent", call -> geofenceEvent(server, call));
    }

    private static JsonObject geofenceEvent(ReplacementServer server, ReplacementServer.Call call) {
        Store.User user = server.loggedUser(call);
        List<String> identifiers = call.params.get("identifier[]");
        Integer transition = call.intParam("transition");
        if (identifiers == null || identifiers.isEmpty() || call.param("position") == null) {
            throw new ReplacementServer.Refusal("Areas and position are required");
        }
        if (transition == null || (transition != 1 && transition != 2)) {
            throw new ReplacementServer.Refusal("Unknown transition");
        }
        GeofenceEvent event = new GeofenceEvent();
        event.idUser = user.id;
        event.identifiers = identifiers;
        event.transition = transition;
        event.position = call.param("position");
        event.bearing = call.param("bearing") != null ? Float.valueOf(call.param("bearing")) : null;
        event.mock = "1".equals(call.param("mock"));
        event.date = LocalDateTime.now().format(Store.DATE_TIME);
        server.store.geofenceEvents.add(event);
        return new JsonObject();
    }
}
