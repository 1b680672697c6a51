/*
 * Base type for parsed MQTT messages: subclasses implement handle and isValid. MqttTopicHandler
 * fills in topic and payload after parsing, and both carry @Expose with serialize and deserialize
 * turned off. The forwarding and notify flags come from the subclass's @Topic annotation.
 */
package eu.quatavan.mqtt;

import android.content.Context;

import com.google.gson.annotations.Expose;

import eu.quatavan.mqtt.api.Topic;

public abstract class MqttMessage {
    public static final int NO_ID = -1;

    @Expose(serialize = false, deserialize = false)
    String mTopic;
    @Expose(serialize = false, deserialize = false)
    String mPayload;

    public abstract boolean handle(Context context);

    public abstract boolean isValid(Context context);

    public String getTopic() {
        return mTopic;
    }

    public String getPayload() {
        return mPayload;
    }

    public boolean forwardToApp() {
        Topic annotation = getClass().getAnnotation(Topic.class);
        return annotation == null || annotation.forwardToApp();
    }

    /**
     * The opposite default: without the annotation it returns false.
     */
    public boolean alwaysNotify() {
        Topic annotation = getClass().getAnnotation(Topic.class);
        return annotation != null && annotation.alwaysNotify();
    }

    /**
     * NO_ID makes MqttIntentService skip the database duplicate check.
     */
    public int getId() {
        return NO_ID;
    }
}
