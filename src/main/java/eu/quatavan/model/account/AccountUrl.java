/*
 * Builds request URLs for the API's "account" module and declares the response shapes it returns.
 * Each factory creates an instance with a method name and adds that call's parameters.
 * Registration puts its fields in the POST body through getPost, while the other calls add them
 * through put. The nested response classes map JSON keys to fields through @Key.
 */
package eu.quatavan.model.account;

import com.google.api.client.util.Key;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.model.routes.api.Status;
import eu.quatavan.util.OtoSecurity;

public class AccountUrl extends OtoApiUrl {
	public static final String MODULE = "account";

	/**
	 * Reply to a register call: a status and the id of the new user.
	 */
	public static class RegisterResponse extends BaseApiResponse {
		private static final long serialVersionUID = 8999643617453965553L;

		@Key
		public Status status;

		@Key
		public int idUser;

	}
	public static class FindUserResponse extends BaseApiResponse {
		private static final long serialVersionUID = -1984758701142158228L;

		@Key
		public int idUser;

	}
	public static class PhoneResponse extends BaseApiResponse {
		private static final long serialVersionUID = -3486815567333292719L;

		@Key
		public String prePhone;

		@Key
		public String phone;

	}

	public AccountUrl(String method) {
		super(MODULE);
		setMethod(method);
	}

	public static AccountUrl forRegister(String name, String surname, String email, String password, String prePhone, String phone, boolean phoneVerified) {
		AccountUrl url = new AccountUrl("register");
		// trim() on each argument throws NullPointerException if any string passed in is null, so
		// every field must be given.
		url.getPost().put("mode", "user");
		url.getPost().put("name", name.trim());
		url.getPost().put("surname", surname.trim());
		url.getPost().put("prePhone", prePhone.trim());
		url.getPost().put("phone", phone.trim());
		// The boolean is sent as "1" or "0", and terms is always sent as accepted.
		url.getPost().put("phoneVerified", phoneVerified ? "1" : "0");
		url.getPost().put("email", email.trim());
		url.getPost().put("password", password.trim());
		url.getPost().put("terms", "1");
		return url;
	}

	public static AccountUrl forSmsVerifySend(int idUser) {
		AccountUrl url = new AccountUrl("smsVerifySend");
		url.put("idUser", idUser);
		return url;
	}

	public static AccountUrl forSmsVerifyCode(int idUser, String code) {
		AccountUrl url = new AccountUrl("smsVerifyCode");
		url.put("idUser", idUser);
		url.put("code", code);
		return url;
	}

	public static AccountUrl forPasswordChange(int idUser, String password) {
		AccountUrl url = new AccountUrl("passwordChange");
		url.put("idUser", idUser);
		// The password is sent as a SHA-1 hash, with hashed=true telling the server it is not
		// plain text.
		url.put("password", OtoSecurity.sha1(password));
		url.put("hashed", true);
		return url;
	}
	
	public static AccountUrl forGetPhone(int idUser) {
		AccountUrl url = new AccountUrl("getPhone");
		url.put("idUser", idUser);
		return url;
	}
	
	public static AccountUrl forFindUserByEmail(String email) {
		AccountUrl url = new AccountUrl("findUserByEmail");
		url.put("email", email);
		return url;
	}

}
