/*
 * Reply whose only added field is the parsed keepTracking integer.
 */
package eu.quatavan.sdk.api.response;

import com.google.api.client.util.Key;

public class TrackResponse extends BaseApiResponse
{
	private static final long	serialVersionUID	= -397509137563292053L;

	@Key
	public int					keepTracking;
}
