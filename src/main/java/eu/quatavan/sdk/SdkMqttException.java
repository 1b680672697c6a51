/*
 * SdkException subtype for MQTT failures; callers can catch it on its own or through any handler
 * for SdkException.
 */
package eu.quatavan.sdk;

public class SdkMqttException extends SdkException {

    private static final long serialVersionUID = 1L;

    public SdkMqttException() {
        super();
    }

    public SdkMqttException(String message) {
        super(message);
    }

    public SdkMqttException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public SdkMqttException(Throwable throwable) {
        super(throwable);
    }
}
