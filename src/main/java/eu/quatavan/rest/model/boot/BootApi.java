/*
 * Fetches the app's boot configuration from the server. boot() builds a Retrofit proxy for the
 * private interface and sends the installed version name and the current environment as query
 * parameters to the boot endpoint. The parsed BootResponse, which carries server time, API and
 * MQTT settings, consumer credentials and support contacts, is handed to the caller's callback.
 */
package eu.quatavan.rest.model.boot;

import eu.quatavan.base.IocApplication;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.rest.model.BaseApiResponse;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.ServiceFactory;

import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Query;

public class BootApi {

    public static class BootResponse extends BaseApiResponse {

        public OtoPreferences.AppStatus appStatus;

        public int serverTime;

        public String apiUrl;

        public String mqttBrokerHost;

        public int mqttBrokerPort;

        public String mqttTopicPrefix;

        public String consumerKey;

        public String consumerSecret;

        public OtoPreferences.Environment environment;

        public Support support;

        public static class Support {

            public Map<String, String> email;

            public Map<String, String> phone;

            public Map<String, Integer> user;

        }

    }

    /**
     * A new service proxy is created on each call. getEnvironment() has to return a non-null
     * value, because calling toString() on null throws a NullPointerException before any request
     * is sent.
     */
    public static void boot(RestCallback<BootResponse> cb) {
        BootApiInterface api = ServiceFactory.create(BootApiInterface.class);
        api.boot(IocApplication.getInstance().getPackageInfo().versionName, OtoPreferences.getInstance().getEnvironment().toString(), cb);
    }

    private interface BootApiInterface {
        @GET("/api/boot/v2")
        void boot(
                  @Query("appVersion") String appVersion,
                  @Query("env") String env,
                  RestCallback<BootApi.BootResponse> cb);
    }
}
