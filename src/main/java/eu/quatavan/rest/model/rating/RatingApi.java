/*
 * Wraps the rating endpoints behind static calls that report to a RestCallback. Each public method
 * turns its enum choices into constant names and forwards them to the private annotated interface
 * held in api. getRatings lists ratings by type, getRatingByReservation fetches one rating for a
 * reservation, and submitCommentByReservation posts a score and comment. The last two both send
 * the RESERVATION context, the reservation id and its hash as key.
 */
package eu.quatavan.rest.model.rating;

import eu.quatavan.rest.model.BaseApiResponse;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.Validate;

import java.util.List;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public class RatingApi {

	static RatingApiInterface api = ServiceFactory.create(RatingApiInterface.class);

	private interface RatingApiInterface {

		@GET("/api/rest/v2/rating/getRatings")
		void getRatings(@Query("type") String type,
		                RestCallback<RatingsResponse> callback);

		@GET("/api/rest/v2/rating/getRating")
		void getRating(@Query("context") String context,
		               @Query("id") int id,
		               @Query("key") String key,
		               RestCallback<RatingResponse> callback);

		@FormUrlEncoded
		@POST("/api/rest/v2/rating/giveRating")
		void giveRating(@Field("context") String context,
		               @Field("id") int id,
		               @Field("key") String key,
		               @Field("rate") int rate,
		               @Field("comment") String comment,
		               RestCallback<RatingResponse> callback);
	}

	// ------------------------------------------------------------------------------- //
	// API Calls
	// ------------------------------------------------------------------------------- //

	public static void getRatings(Type type, RestCallback<RatingsResponse> callback) {
		// The query carries the constant name verbatim, e.g. Type.TO_GIVE sends type=TO_GIVE; a
		// null type fails here with a NullPointerException before any request is made.
		api.getRatings(type.name(), callback);
	}

	public static void getRatingByReservation(int idReservation, String hash, RestCallback<RatingResponse> callback) {
		// The hash goes out as the key parameter, so it is guarded with Validate.notNull before
		// the request is made.
		Validate.notNull(hash, "hash");
		api.getRating(Context.RESERVATION.name(), idReservation, hash, callback);
	}

	public static void submitCommentByReservation(int idReservation, String hash, int rate, String comment, RestCallback<RatingResponse> callback) {
		// The comment is trimmed of surrounding whitespace before sending, so "  ok " is sent as
		// "ok"; a null comment stays null.
		api.giveRating(Context.RESERVATION.name(), idReservation, hash, rate, comment != null ? comment.trim() : null, callback);
	}

	// ------------------------------------------------------------------------------- //
	// Classes
	// ------------------------------------------------------------------------------- //

	public static class RatingsResponse extends BaseApiResponse {
		public List<Rating> ratings;
	}
	public static class RatingResponse extends BaseApiResponse {
		public Rating rating;
	}

	// ------------------------------------------------------------------------------- //
	// Enums
	// ------------------------------------------------------------------------------- //

	public enum Type {
		TO_GIVE,
		GIVEN,
		RECEIVED,
		ALL
	}

	public enum Context {
		USER,
		RESERVATION
	}
}
