/*
 * Response for actions that report only a true-or-false outcome, read from the "result" key.
 */
package eu.quatavan.api.common;

import com.google.api.client.util.Key;

import eu.quatavan.api.BaseApiResponse;

public class BooleanActionResponse extends BaseApiResponse {

	private static final long serialVersionUID = 3077443709722111630L;

	@Key public boolean result;

}
