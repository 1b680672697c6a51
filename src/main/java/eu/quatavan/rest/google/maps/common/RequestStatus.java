/*
 * Status codes carried by the responses, where isSuccess is true only for OK.
 */
package eu.quatavan.rest.google.maps.common;

public enum RequestStatus {

    OK,
    ZERO_RESULTS,
    OVER_QUERY_LIMIT,
    REQUEST_DENIED,
    INVALID_REQUEST,
    UNKNOWN_ERROR;

    public boolean isSuccess() {
        return this == OK;
    }
}
