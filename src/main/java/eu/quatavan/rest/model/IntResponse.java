/*
 * Response whose payload is the single int result field.
 */
package eu.quatavan.rest.model;

public class IntResponse extends BaseApiResponse {
    public int result;
}
