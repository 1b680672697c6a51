package eu.quatavan.mqtt;

import android.util.Log;

import com.google.gson.JsonParseException;

import eu.quatavan.api.gson.Gson;
import eu.quatavan.base.IocApplication;
import eu.quatavan.model.OtoPreferences;
import eu.quatavan.mqtt.api.MqttCommentReceivedPush;
import eu.quatavan.mqtt.api.MqttCommentToExposePush;
import eu.quatavan.mqtt.api.MqttConversationUpdatePush;
import eu.quatavan.mqtt.api.MqttNotificationPush;
import eu.quatavan.mqtt.api.MqttPush;
import eu.quatavan.mqtt.api.MqttReservationPush;
import eu.quatavan.mqtt.api.MqttReservationStatusChangePush;
import eu.quatavan.mqtt.api.MqttRouteChange;
import eu.quatavan.mqtt.api.MqttSubscribeStatusChange;
import eu.quatavan.util.OtoSecurity;

import java.util.regex.Pattern;

/**
 * Maps an incoming MQTT topic to the push class its JSON payload is parsed into.
 */
public class MqttPushHandler {
    private final static String TAG = MqttPushHandler.class.getCanonicalName();

    private final static String TOPIC_HASH_PREFIX = "mqttHash";
    private final static String DEFAULT_HASH_PREFIX = "otodojazd";

    /**
     * Placeholder in each pattern, replaced by the current topic prefix whenever a pattern is
     * built.
     */
    private final static String TOPIC_PREFIX = "{topic_prefix}";
    private final static String KEY_MQTT_TOPIC_PREFIX = "eu.quatavan.MqttPushHandler.KEY_MQTT_TOPIC_PREFIX";
    private static String mTopicPrefix = null;

    /**
     * The user segment must be exactly 32 lowercase hex characters. Because handle uses matches(),
     * a pattern must match the whole topic, so ".../notification" never catches its longer
     * sub-topics.
     */
    public enum MqttPattern {
        NOTIFICATION(  TOPIC_PREFIX + "/([a-f0-9]{32})/notification"
                    ,  MqttNotificationPush.class)

        ,CONVERSATION_UPDATE(
                  TOPIC_PREFIX + "/([a-f0-9]{32})/notification/conversation-update"
                , MqttConversationUpdatePush.class)

        ,RESERVATION(
                  TOPIC_PREFIX + "/([a-f0-9]{32})/notification/reservation"
                , MqttReservationPush.class)

        ,RESERVATION_STATUS_CHANGE(
                  TOPIC_PREFIX + "/([a-f0-9]{32})/notification/reservation-status-change"
                , MqttReservationStatusChangePush.class)

        ,SUBSCRIBE_STATUS_CHANGE(
                TOPIC_PREFIX + "/([a-f0-9]{32})/notification/subscribe-status-change"
              , MqttSubscribeStatusChange.class)

        ,ROUTE_CONFIRMED(
                  TOPIC_PREFIX + "/([a-f0-9]{32})/notification/route-confirmed"
                , MqttRouteChange.class)
        ,ROUTE_CANCELLED(
                  TOPIC_PREFIX + "/([a-f0-9]{32})/notification/route-cancelled"
                , MqttRouteChange.class)
        ,RESERVATION_CANCELLED(
                  TOPIC_PREFIX + "/([a-f0-9]{32})/notification/reservation-cancelled"
                , MqttRouteChange.class)

        ,COMMENT_TO_EXPOSE(
                  TOPIC_PREFIX + "/([a-f0-9]{32})/notification/comment-to-expose"
                , MqttCommentToExposePush.class)

        ,COMMENT_RECEIVED(
                  TOPIC_PREFIX + "/([a-f0-9]{32})/notification/comment-received"
                , MqttCommentReceivedPush.class)

        , ;


        private String mStringPattern;
        private Class<? extends MqttPush> mParseAs;

        MqttPattern(String stringPattern, Class<? extends MqttPush> parseAs) {
            mStringPattern = stringPattern;
            mParseAs = parseAs;
        }

        /**
         * Compiled on every call, so a prefix change takes effect at once. The prefix is inserted
         * unquoted, so regex metacharacters in it act as regex.
         */
        public Pattern getPattern() {
            String pattern = mStringPattern.replace(TOPIC_PREFIX, getTopicPrefix());
            return Pattern.compile(pattern);
        }

        public Class<? extends MqttPush> getParseAs() {
            return mParseAs;
        }
    }

    /**
     * Returns null when no pattern matches or the payload fails to parse. The first matching
     * pattern wins.
     */
    public static MqttPush handle(String topic, byte[] payload) {
        MqttPush push = null;

        for (MqttPattern patt : MqttPattern.values()) {
            if (patt.getPattern().matcher(topic).matches()) {
                push = parseAs(payload, patt.getParseAs());

                break;
            }
        }

        return push;
    }

    private static MqttPush parseAs(byte[] payload, Class<? extends MqttPush> parseAs) {
        MqttPush push = null;

        try {
            // The bytes are decoded with the platform default charset.
            push = Gson.getInstance().fromJson(new String(payload), parseAs);
        } catch (JsonParseException ex) {
            // Only JSON parse errors are caught; they show a toast and yield null.
            IocApplication.showToast("Mqtt parser error: " + ex.getMessage());
        }
        return push;
    }

    public static String getUserHash(int idUser) {
        // per-user topic segment derived from a fixed prefix and the user id
        return OtoSecurity.Hash.LINK.getHash(TOPIC_HASH_PREFIX, String.valueOf(idUser));
    }

    /**
     * Read from preferences once and then cached. Falls back to DEFAULT_HASH_PREFIX when nothing
     * is stored.
     */
    public static String getTopicPrefix() {
        if (mTopicPrefix == null) {
            mTopicPrefix = OtoPreferences.getInstance().getString(KEY_MQTT_TOPIC_PREFIX, DEFAULT_HASH_PREFIX);
        }

        Log.d(TAG, "getTopicPrefix: prefix="+mTopicPrefix);
        return mTopicPrefix;
    }

    /**
     * Updates the cache and persists it, so later topics and patterns use the new prefix.
     */
    public static void setTopicPrefix(String prefix) {
        Log.d(TAG, "setTopicPrefix: prefix="+prefix);

        mTopicPrefix = prefix;

        OtoPreferences.getInstance().save(KEY_MQTT_TOPIC_PREFIX, mTopicPrefix);
    }

    /**
     * Example: prefix "otodojazd" with postfix "notification" gives "otodojazd/<user
     * hash>/notification".
     */
    public static String getUserTopic(int idUser, String postfix) {
        return getTopicPrefix() + '/'
               + getUserHash(idUser) + '/'
               + postfix;
    }

    /**
     * "#" is the MQTT multi-level wildcard: it covers every topic under the user's segment.
     */
    public static String getUserTopicBroadcast(int idUser) {
        return getUserTopic(idUser, "#");
    }


}
