/*
 * API response to an add-route request, holding its integer result field.
 */
package eu.quatavan.model.routes.api;

import com.google.api.client.util.Key;

import eu.quatavan.api.BaseApiResponse;

public class RouteAddResponse extends BaseApiResponse {

    private static final long serialVersionUID = -4060915778341398592L;

    @Key
    public int result;
}
