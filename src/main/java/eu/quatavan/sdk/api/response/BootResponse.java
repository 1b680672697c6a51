/*
 * Parsed reply carrying a token, a server time and MQTT broker host and port, plus SDK URL and
 * status strings.
 */
package eu.quatavan.sdk.api.response;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class BootResponse extends BaseApiResponse implements Serializable
{
	private static final long	serialVersionUID	= -1705686645791279910L;

	@Key
	public String				token;
	
	@Key
	public int					serverTime;
	
	@Key
	public String				mqttBrokerHost;
	@Key
	public int					mqttBrokerPort;
	@Key
	public String				sdkUrl;
	@Key
	public String				sdkStatus;
}
