/*
 * JSON API client that passes "1.0" to BaseJsonApiClient. The no-argument constructor builds its
 * own request factory on a new NetHttpTransport.
 */
package eu.quatavan.api;

import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.javanet.NetHttpTransport;

public class OtoJsonApiClient extends BaseJsonApiClient {

    public OtoJsonApiClient(HttpRequestFactory requestFactory) {
        super("1.0", requestFactory);
    }

    public OtoJsonApiClient() {
        super("1.0", new NetHttpTransport().createRequestFactory());
    }
}
