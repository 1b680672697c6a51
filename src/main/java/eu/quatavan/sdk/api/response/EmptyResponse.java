/*
 * Reply type with no fields beyond the status and message.
 */
package eu.quatavan.sdk.api.response;

import java.io.Serializable;

public class EmptyResponse extends BaseApiResponse implements Serializable
{
	private static final long	serialVersionUID	= 6284140357528823122L;
}
