/*
 * Response carrying only the shared status and error block.
 */
package eu.quatavan.rest.model;

public class EmptyResponse extends BaseApiResponse {
}
