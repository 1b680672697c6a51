package eu.quatavan.mqtt.impl;

import eu.quatavan.mqtt.interfaces.IMqttClient;
import eu.quatavan.mqtt.interfaces.IMqttClientFactory;
import eu.quatavan.mqtt.interfaces.IMqttPersistence;

/**
 * Makes paho clients that connect under one client id.
 */
public class PahoMqttClientFactory implements IMqttClientFactory {

    private final String mClientId;

    public PahoMqttClientFactory(String clientId) {
        mClientId = clientId;
    }

    /**
     * With paho the keep-alive goes in the connect options and each publish names its topic, so
     * keepAlive and publishTopic are not kept. Paho keeps in-flight messages in memory, so
     * persistence is not used either.
     */
    @Override
    public IMqttClient create(String serverUri, int keepAlive, String publishTopic, IMqttPersistence persistence) throws MqttException {
        return new PahoMqttClient(serverUri, mClientId);
    }
}
