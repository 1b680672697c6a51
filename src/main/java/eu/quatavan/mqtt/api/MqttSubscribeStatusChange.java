/*
 * Payload for subscribe-status-change topics: the route, user and new status of a subscription,
 * plus the same IntentContext that route-change pushes carry.
 */
package eu.quatavan.mqtt.api;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

public class MqttSubscribeStatusChange extends MqttNotificationPush {

    /**
     * Gson maps the JSON strings active and deleted to these constants.
     */
    public static enum SubscribeStatus {
        @SerializedName("active")
        ACTIVE,

        @SerializedName("deleted")
        DELETED,
    }

    public static class SubscribeStatusChange {
        @Key
        public int idRoute;

        @Key
        public int idUser;

        @Key
        public SubscribeStatus status;
    }

    @Key
    public MqttRouteChange.IntentContext intentContext;

    @Key
    public SubscribeStatusChange subscription;
}
