/*
 * Response carrying only the inherited status block and task id.
 */
package eu.quatavan.api;

import java.io.Serializable;

public class EmptyResponse extends BaseApiResponse implements Serializable {
	private static final long serialVersionUID = 6284140357528823122L;

}
