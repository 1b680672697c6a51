/*
 * API response whose only added field is a route Status, filled through its @Key annotation.
 */
package eu.quatavan.model.routes.api;

import com.google.api.client.util.Key;

import eu.quatavan.api.BaseApiResponse;

public class SubscribeResponse extends BaseApiResponse {

    private static final long serialVersionUID = 7039350639240077883L;

    @Key
    public Status status;

}
