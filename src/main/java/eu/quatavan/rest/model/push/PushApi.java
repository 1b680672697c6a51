/*
 * Registers a push token for a user with the server. The public registerToken derives a hash from
 * the user id through OtoSecurity.Hash.LINK. It then hands the id, hash and token to the annotated
 * interface, which describes a form-encoded POST with the service fixed to gcm in the query. The
 * result arrives as an Observable.
 */
package eu.quatavan.rest.model.push;

import eu.quatavan.rest.model.EmptyResponse;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.OtoSecurity;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

import rx.Observable;

public class PushApi {

	static PushApiInterface api = ServiceFactory.create(PushApiInterface.class);

	private interface PushApiInterface {

		@FormUrlEncoded
		@POST("/api/push/v1/register-token?service=gcm")
		Observable<EmptyResponse> registerToken(@Field("user_id") int id,
		                                        @Field("user_hash") String hash,
		                                        @Field("token") String token);
	}

	// ------------------------------------------------------------------------------- //
	// API Calls
	// ------------------------------------------------------------------------------- //

	public static Observable<EmptyResponse> registerToken(int idUser, String token) {
		String hash = OtoSecurity.Hash.LINK.getHash(idUser);
		return api.registerToken(idUser, hash, token);
	}
}
