/*
 * Response whose payload is the single String result field.
 */
package eu.quatavan.rest.model;

public class StringResponse extends BaseApiResponse {
    public String result;
}
