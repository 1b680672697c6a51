/*
 * Response whose payload is the single boolean result field.
 */
package eu.quatavan.rest.model;

public class BooleanResponse extends BaseApiResponse {
    public boolean result;
}
