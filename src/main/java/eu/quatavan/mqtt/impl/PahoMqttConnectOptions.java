package eu.quatavan.mqtt.impl;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

import eu.quatavan.mqtt.interfaces.IMqttConnectOptions;

/**
 * Paho's connect options seen through IMqttConnectOptions. The user name, password and keep-alive
 * members are paho's own.
 */
public class PahoMqttConnectOptions extends MqttConnectOptions implements IMqttConnectOptions {

    @Override
    public boolean getCleanSession() {
        return isCleanSession();
    }

    @Override
    public void setKeepAliveInterval(short keepAlive) {
        setKeepAliveInterval((int) keepAlive);
    }
}
