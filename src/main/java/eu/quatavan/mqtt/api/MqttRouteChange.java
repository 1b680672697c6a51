/*
 * Payload shared by the route-confirmed, route-cancelled and reservation-cancelled topics. It
 * carries an updated subscription and an IntentContext describing the route. IntentContext can
 * convert itself into the ConversationContext that ConversationsManager uses.
 */
package eu.quatavan.mqtt.api;

import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.util.Key;

import eu.quatavan.model.conversations.ConversationsManager;
import eu.quatavan.model.routes.api.Subscriptions;

import java.io.Serializable;

public class MqttRouteChange extends MqttNotificationPush {

    public static class IntentContext implements Serializable {

        private static final long serialVersionUID = 4651605601703655319L;

        @Key
        public String from;
        @Key
        public String to;
        @Key
        public LatLng toPt;
        @Key
        public LatLng fromPt;
        @Key
        public int idRoute;
        @Key
        public int idReservation;
        @Key
        public int idUser;

        /**
         * Builds a fresh context on each call. idUser becomes idUserTo, and idReservation is not
         * copied.
         */
        public ConversationsManager.ConversationContext getRouteContext() {
            ConversationsManager.ConversationContext cro = new ConversationsManager.ConversationContext();

            cro.idRoute        = idRoute;
            cro.idUserTo       = idUser;
            cro.from           = from;
            cro.to             = to;
            cro.fromPt         = fromPt;
            cro.toPt           = toPt;

            return cro;
        }
    }

    @Key
    public Subscriptions.Subscription subscriptionUpdate;

    @Key
    public IntentContext intentContext;
}
