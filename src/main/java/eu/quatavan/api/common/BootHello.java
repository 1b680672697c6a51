/*
 * Boot data response: the API URL, the MQTT topic prefix, the broker host and port, the server
 * time and the app status. Each value is read from the key with the same name as its field.
 */
package eu.quatavan.api.common;

import com.google.api.client.util.Key;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.model.OtoPreferences;

import java.io.Serializable;

public class BootHello extends BaseApiResponse implements Serializable {

    private static final long serialVersionUID = -4505034975027319710L;

    @Key public String apiUrl;
    @Key public String mqttTopicPrefix;
    @Key public String mqttBrokerHost;
    @Key public int mqttBrokerPort;
    @Key public int serverTime;
    @Key public OtoPreferences.AppStatus appStatus;
}
