/*
 * Maps MQTT topics to message classes and parses payloads into them. When the single enum instance
 * is built, it reads each listed class's @Topic annotation and registers every non-empty pattern,
 * a regex that may contain PREFIX_PLACEHOLDER. match substitutes the current prefix, keeps the
 * patterns that fully match the topic and picks the shortest one; parse then deserializes the
 * payload with Gson. The topic prefix is cached statically and persisted in OtoPreferences. User
 * topics are built as prefix/user hash/suffix.
 */
package eu.quatavan.mqtt;

import android.text.TextUtils;
import android.util.Log;

import com.annimon.stream.Stream;
import com.google.gson.JsonParseException;

import eu.quatavan.base.IocApplication;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.mqtt.api.MqttConversationMessagePush;
import eu.quatavan.mqtt.api.MqttGeofencePush;
import eu.quatavan.mqtt.api.MqttMatchPush;
import eu.quatavan.mqtt.api.MqttNewNotification;
import eu.quatavan.mqtt.api.MqttNotificationPush;
import eu.quatavan.mqtt.api.MqttPaymentReceiptPush;
import eu.quatavan.mqtt.api.MqttPositionPush;
import eu.quatavan.mqtt.api.MqttRatingReceivedPush;
import eu.quatavan.mqtt.api.MqttRatingToGivePush;
import eu.quatavan.mqtt.api.MqttRequestLocation;
import eu.quatavan.mqtt.api.MqttRequestLocationPrivilege;
import eu.quatavan.mqtt.api.MqttReservationAddedPush;
import eu.quatavan.mqtt.api.MqttReservationReminderPush;
import eu.quatavan.mqtt.api.MqttReservationStatusChangePush;
import eu.quatavan.mqtt.api.MqttRouteAdded;
import eu.quatavan.mqtt.api.MqttTransactionFinishedPush;
import eu.quatavan.mqtt.api.MqttTrip;
import eu.quatavan.mqtt.api.Topic;
import eu.quatavan.rest.gson.Gson;
import eu.quatavan.util.OtoSecurity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;

public enum MqttTopicHandler {
    INSTANCE;

    private static final String TAG = MqttTopicHandler.class.getCanonicalName();
    /**
     * Loaded from preferences on first use by getTopicPrefix and replaced by setTopicPrefix; it
     * stays cached for the life of the process.
     */
    private static String mTopicPrefix = null;
    /**
     * Fallback used when preferences hold no prefix.
     */
    private static final String DEFAULT_HASH_PREFIX = "otodojazd";
    private static final String TOPIC_HASH_PREFIX = "mqttHash";
    private static final String KEY_MQTT_TOPIC_PREFIX = TAG + ".KEY_MQTT_TOPIC_PREFIX";

    public static final String PREFIX_PLACEHOLDER = "{prefix_placeholder}";
    /**
     * Maps each topic regex to its message class; registering the same pattern again replaces the
     * earlier class.
     */
    private Map<String, Class<? extends MqttMessage>> mHandlers = new HashMap<>();

    MqttTopicHandler() {
        mHandlers = new HashMap<>();
        init();
    }

    /**
     * Order matters only for identical patterns, where the class registered last wins.
     */
    private void init() {
        registerHandler(MqttConversationMessagePush.class);
        registerHandler(MqttGeofencePush.class);
        registerHandler(MqttPositionPush.class);
        registerHandler(MqttMatchPush.class);
        registerHandler(MqttNewNotification.class);
        registerHandler(MqttNotificationPush.class);
        registerHandler(MqttRatingReceivedPush.class);
        registerHandler(MqttRatingToGivePush.class);
        registerHandler(MqttRequestLocation.class);
        registerHandler(MqttRequestLocationPrivilege.class);
        registerHandler(MqttReservationAddedPush.class);
        registerHandler(MqttReservationStatusChangePush.class);
        registerHandler(MqttRouteAdded.class);
        registerHandler(MqttTrip.class);
        registerHandler(MqttReservationReminderPush.class);
        registerHandler(MqttTransactionFinishedPush.class);
        registerHandler(MqttPaymentReceiptPush.class);
    }

    private void registerHandler(Class<? extends MqttMessage> handler) {
        Stream.of(getAnnotatedTopics(handler))
                .forEach(topic -> registerHandler(topic, handler));
    }

    public void registerHandler(String topic, Class<? extends MqttMessage> handler) {
        if (!TextUtils.isEmpty(topic)) {
            mHandlers.put(topic, handler);
        }
    }

    public Class<? extends MqttMessage> match(String topic) {
        Map.Entry<String, Class<? extends MqttMessage>> matched =
                Stream.of(mHandlers)
                        .filter(e -> {
                                    // Compiled on every call with the prefix read at that moment,
                                    // so a changed prefix takes effect at once. matches() requires
                                    // the whole topic to match, not just part of it.
                                    Matcher m = Pattern.compile(e.getKey().replace(PREFIX_PLACEHOLDER, getTopicPrefix())).matcher(topic);
                                    return m.matches();
                                }
                        )
                        .sorted((lhs, rhs) -> lhs.getKey().length() > rhs.getKey().length() ? 1 : -1)
                        .map(entry -> {
                            Log.d(TAG, "match: topic=" + entry.getKey());
                            return entry;
                        })
                        .findFirst()
                        .orElse(null);
        // Null when no pattern matches; MqttIntentService then falls back to MqttPushHandler.
        return matched != null ? matched.getValue() : null;
    }

    public MqttMessage parse(String topic, String message) {
        Class<? extends MqttMessage> c = match(topic);
        return c != null ? parse(topic, message, c) : null;
    }

    /**
     * Gson fills the subclass's fields from the JSON, then the topic and the raw payload are
     * attached. A JsonParseException is reported silently through ACRA with the topic, body and
     * target class, and a toast shows the message; null is returned, as for an empty payload.
     */
    public MqttMessage parse(String topic, String message, Class<? extends MqttMessage> c) {
        MqttMessage msg = null;
        try {
            msg = Gson.getInstance().fromJson(message, c);
            // an empty payload deserializes to null
            if (msg != null) {
                msg.mTopic = topic;
                msg.mPayload = message;
            }
        } catch (JsonParseException e) {
            String errorMsg = "Mqtt parse error: " + e.getMessage();
            ACRA.getErrorReporter().putCustomData("topic", topic);
            ACRA.getErrorReporter().putCustomData("body", message);
            ACRA.getErrorReporter().putCustomData("parseAs", "" + c.getCanonicalName());
            ACRA.getErrorReporter().handleSilentException(e);
            IocApplication.showToast(errorMsg);
        }

        return msg;
    }

    public static String[] getAnnotatedTopics(Class<? extends MqttMessage> c) {
        Topic annotation = c.getAnnotation(Topic.class);
        List<String> topics = new ArrayList<>();
        if (!TextUtils.isEmpty(annotation.value())) {
            topics.add(annotation.value());
        }
        Stream.of(annotation.any())
                .filter(t -> !TextUtils.isEmpty(t))
                .forEach(topics::add);
        return topics.toArray(new String[topics.size()]);
    }


    public static String getUserHash(int idUser) {
        // Hashes the pair made of TOPIC_HASH_PREFIX and the user id as text.
        return OtoSecurity.Hash.LINK.getHash(new String[]{TOPIC_HASH_PREFIX, String.valueOf(idUser)});
    }

    public static String getTopicPrefix() {
        if (mTopicPrefix == null) {
            mTopicPrefix = OtoPreferences.getInstance().getString(KEY_MQTT_TOPIC_PREFIX, DEFAULT_HASH_PREFIX);
        }
        return mTopicPrefix;
    }

    /**
     * Updates the cache and persists the value, so later match and topic-building calls, and later
     * processes, use the new prefix.
     */
    public static void setTopicPrefix(String prefix) {
        Log.d(TAG, "setTopicPrefix: prefix=" + prefix);
        mTopicPrefix = prefix;
        OtoPreferences.getInstance().save(KEY_MQTT_TOPIC_PREFIX, mTopicPrefix);
    }

    /**
     * Example: prefix P, hash H and suffix "#" give "P/H/#".
     */
    public static String getUserTopic(int idUser, String endTopic) {
        return getTopicPrefix() + "/" + getUserHash(idUser) + "/" + endTopic;
    }

    public static String getUserTopicBroadcast(int idUser) {
        // "#" is the MQTT multi-level wildcard, so this covers every topic under the user's path.
        return getUserTopic(idUser, "#");
    }

}
