/*
 * Response holding a list of AuthLogin.Carnet entries, parsed from the "carnets" key.
 */
package eu.quatavan.api.common;

import com.google.api.client.util.Key;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.model.account.AuthLogin;

import java.io.Serializable;
import java.util.List;

public class BootCarnets extends BaseApiResponse implements Serializable {

	private static final long serialVersionUID = -1581356971610138325L;

	@Key public List<AuthLogin.Carnet> carnets;
}
