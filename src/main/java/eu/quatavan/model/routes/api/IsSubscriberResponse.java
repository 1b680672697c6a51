/*
 * API response holding a single boolean status field.
 */
package eu.quatavan.model.routes.api;

import com.google.api.client.util.Key;

import eu.quatavan.api.BaseApiResponse;

public class IsSubscriberResponse extends BaseApiResponse {

    private static final long serialVersionUID = 6143080682152655135L;

    @Key
    public boolean status;
}
