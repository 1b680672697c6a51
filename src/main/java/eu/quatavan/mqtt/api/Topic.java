package eu.quatavan.mqtt.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Topic patterns a message class is parsed from, with {@link
 * eu.quatavan.mqtt.MqttTopicHandler#PREFIX_PLACEHOLDER} standing for the topic prefix. A class
 * gives one pattern in value(), several in any(), or both. Read at run time by MqttTopicHandler
 * and MqttMessage. Not inherited, so a subclass routes only by its own Topic.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Topic {

    String value() default "";

    String[] any() default {};

    /**
     * Whether MqttIntentService passes the handled message on to the running app.
     */
    boolean forwardToApp() default true;

    boolean alwaysNotify() default false;
}
