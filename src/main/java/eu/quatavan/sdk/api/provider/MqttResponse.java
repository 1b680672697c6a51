/*
 * Turns an MQTT message into a response object chosen by its topic. Only topics matching
 * RESERVATION_DETAILS are parsed, as ReservationResponse, through BaseApiClient's XML parseAs. Any
 * other topic, or an IOException while parsing, gives null.
 */
package eu.quatavan.sdk.api.provider;

import eu.quatavan.sdk.api.response.BaseApiResponse;
import eu.quatavan.sdk.api.response.ReservationResponse;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Handles how responses coming from the MQTT brokers get parsed
 */
public class MqttResponse {

    /**
     * The whole topic must match. Its middle segment is one or more lowercase hex digits, so
     * uppercase digits fail.
     */
    static final Pattern RESERVATION_DETAILS = Pattern.compile("otodojazd\\/sdk\\/([0-9a-f]+)\\/reservation");

    public static BaseApiResponse handle(String topic, byte[] payload) {
        if (RESERVATION_DETAILS.matcher(topic).matches()) {
            return parseAs(payload, ReservationResponse.class);
        } else {
            return null;
        }
    }

    private static BaseApiResponse parseAs(byte[] payload, Class<? extends BaseApiResponse> result) {
        BaseApiResponse apiResponse = null;
        try {
            apiResponse = BaseApiClient.parseAs(payload, result);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return apiResponse;
    }

}
