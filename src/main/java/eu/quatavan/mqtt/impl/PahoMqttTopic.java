/*
 * An immutable pair of topic name and QoS, built for each subscribe or publish call on the client.
 */
package eu.quatavan.mqtt.impl;

import eu.quatavan.mqtt.interfaces.IMqttTopic;

public class PahoMqttTopic implements IMqttTopic {

    private final String mName;
    private final int mQoS;

    /**
     * Both values are stored as given, with no check of the name or the QoS range.
     */
    public PahoMqttTopic(String name, int qos) {
        mName = name;
        mQoS = qos;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int getQoS() {
        return mQoS;
    }
}
