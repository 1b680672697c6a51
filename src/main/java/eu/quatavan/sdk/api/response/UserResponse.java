/*
 * Parsed user profile reply with id, names, contact fields, picture URL, route id and active flag.
 * It also defines the AUTHORIZE_REQUEST constant.
 */
package eu.quatavan.sdk.api.response;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class UserResponse extends BaseApiResponse implements Serializable
{
	public static final int AUTHORIZE_REQUEST = 401;
	
	private static final long serialVersionUID = -4505034975027319710L;

	@Key
	public int				idUser;

	@Key
	public String			name;

	@Key
	public String			surname;

	@Key
	public String			email;

	@Key
	public String			phonePrefix;

	@Key
	public String			phone;

	@Key
	public String			picUrl;

	@Key
	public int				idRoute;

	@Key
	public int				active;

	public UserResponse()
	{}

}
