/*
 * Static entry points for the reservation endpoints, each forwarding to the annotated interface in
 * api and reporting through a RestCallback. Before each call the method supplies the hash the
 * request carries. Details and route listings use the local Hash enum, which prefixes a label and
 * hashes through OtoSecurity.Hash.RESERVATION. Accept, decline and cancel use a role-specific hash
 * from getHash, and history sends none. Dates are turned into SQL_DATE strings, and absent
 * optional values become null.
 */
package eu.quatavan.rest.model.reservation;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.model.reservation.ReservationManager;
import eu.quatavan.rest.model.BaseApiResponse;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.common.SearchType;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.LatLngUtils;
import eu.quatavan.util.OtoSecurity;

import java.util.Date;
import java.util.List;

import retrofit.http.GET;
import retrofit.http.Query;

public class ReservationApi {

	static ReservationApiInterface api = ServiceFactory.create(ReservationApiInterface.class);

	/**
	 * Every endpoint here is a GET, so all values travel as query parameters; the manage endpoints
	 * fix their act value in the path.
	 */
	interface ReservationApiInterface {

		@GET("/api/rest/v2/reservation/details")
		void details(@Query("idReservation") int reservationId,
		             @Query("reservationHash") String reservationHash,
		             RestCallback<ReservationResponse> callback);

		@GET("/api/rest/v2/reservation/reservationsToRoute")
		void reservationsToRoute(@Query("idRoute") int idRoute,
		                         @Query("reservationHash") String reservationHash,
		                         @Query("status[]") Reservation.Status[] status,
		                         @Query("date") String date,
		                         @Query("role") Role role,
		                         RestCallback<ReservationListResponse> callback);

		@GET("/api/rest/v2/reservation/reserve")
		void reserve(@Query("idRoute") int idRoute,
		             @Query("idRoutePassenger") Integer idRoutePassenger,
		             @Query("dateType") Route.DateType dateType,
		             @Query("date") String date,
		             @Query("days") Integer days,
		             @Query("dateFrom") String dateFrom,
		             @Query("dateTo") String dateTo,
		             @Query("rooms") int rooms,
		             @Query("description") String description,
		             @Query("search_from") String fromAddress,
		             @Query("search_fromPt") String fromLonLat,
		             @Query("search_to") String toAddress,
		             @Query("search_toPt") String toLonLat,
		             @Query("search_type") SearchType searchType,
		             RestCallback<ReserveResponse> callback);

		@GET("/api/rest/v2/reservation/history")
		void history(@Query("idReservation") int reservationId,
		             @Query("lastId") Integer lastId,
		             RestCallback<ReservationHistoryResponse> callback);

		@GET("/api/rest/v2/reservation/manage?act=accept")
		void accept(@Query("idReservation") int reservationId,
		            @Query("key") String key,
		            RestCallback<ManageResponse> callback);

		@GET("/api/rest/v2/reservation/manage?act=decline")
		void decline(@Query("idReservation") int reservationId,
		             @Query("key") String key,
		             RestCallback<ManageResponse> callback);

		@GET("/api/rest/v2/reservation/manage?act=cancel")
		void cancel(@Query("idReservation") int reservationId,
		            @Query("key") String key,
		            @Query("who") Role who,
		            RestCallback<ManageResponse> callback);
	}

	// ------------------------------------------------------------------------------- //
	// API Calls
	// ------------------------------------------------------------------------------- //

	public static void getDetails(int reservationId, RestCallback<ReservationResponse> callback) {
		Hash hash = Hash.RESERVATION;
		// Hashes the label and the id together, e.g. id 42 hashes [reservationId, 42]; the result
		// goes out as reservationHash.
		String reservationHash = hash.getHash(new String[]{String.valueOf(reservationId)});
		api.details(reservationId, reservationHash, callback);
	}

	public static void getReservationsToRoute(int idRoute, Reservation.Status[] status, Date date, Role scope, RestCallback<ReservationListResponse> callback) {
		// Uses the ROUTE label instead, e.g. route 7 hashes [routeId, 7], yet the result is still
		// sent in the reservationHash parameter.
		String routeHash = Hash.ROUTE.getHash(new String[]{String.valueOf(idRoute)});
		// A null date is passed on as null, which Retrofit leaves out of the query.
		String dateFormatted = date != null ? DateUtils.format(DateUtils.Format.SQL_DATE, date) : null;
		api.reservationsToRoute(idRoute, routeHash, status, dateFormatted, scope, callback);
	}

	public static void reserve(ReservationManager.ReservationContext context, RestCallback<ReserveResponse> callback) {
		// Each of the three dates is formatted as SQL_DATE only when present and is otherwise sent
		// as null.
		String dateString = context.date != null ? DateUtils.format(DateUtils.Format.SQL_DATE, context.date) : null;
		String dateFromString = context.dateFrom != null ? DateUtils.format(DateUtils.Format.SQL_DATE, context.dateFrom) : null;
		String dateToString = context.dateTo != null ? DateUtils.format(DateUtils.Format.SQL_DATE, context.dateTo) : null;
		// Search origin and destination, the text and the lon/lat point alike, are sent only when
		// hasContextFrom or hasContextTo reports them; otherwise both halves of the pair are null.
		api.reserve(context.idRoute, context.idRoutePassenger, context.getDateType(), dateString, context.days, dateFromString, dateToString, context.rooms, context.description,
		            context.hasContextFrom() ? context.from : null, context.hasContextFrom() ? LatLngUtils.toLonLat(context.fromPt) : null,
		            context.hasContextTo() ? context.to : null, context.hasContextTo() ? LatLngUtils.toLonLat(context.toPt) : null,
		            context.getSearchType(), callback);
	}

	public static void history(int reservationId, Integer lastEntryId, RestCallback<ReservationHistoryResponse> callback) {
		api.history(reservationId, lastEntryId, callback);
	}

	public static void accept(int reservationId, Role who, RestCallback<ManageResponse> callback) {
		// The key comes from the acting role's hash constant, so who must be DRIVER or PASSENGER.
		api.accept(reservationId, getHash(reservationId, who), callback);
	}

	public static void decline(int reservationId, Role who, RestCallback<ManageResponse> callback) {
		api.decline(reservationId, getHash(reservationId, who), callback);
	}

	public static void cancel(int reservationId, Role who, RestCallback<ManageResponse> callback) {
		// Cancel is the only manage call that also sends who itself, besides the role-derived key.
		api.cancel(reservationId, getHash(reservationId, who), who, callback);
	}

	static String getHash(int reservationId, Role role) {
		// Only DRIVER and PASSENGER have hash constants; any other role throws
		// IllegalArgumentException, and a null role throws a NullPointerException from the switch.
		switch (role) {
			case DRIVER:
				return OtoSecurity.Hash.RESERVATION_DRIVER.getHash(String.valueOf(reservationId));
			case PASSENGER:
				return OtoSecurity.Hash.RESERVATION_PASSENGER.getHash(String.valueOf(reservationId));
			default:
				throw new IllegalArgumentException("Unsupported role");
		}
	}

	// ------------------------------------------------------------------------------- //
	// Classes
	// ------------------------------------------------------------------------------- //

	private enum Hash {

		/**
		 * The label held by each constant is what getHash puts in front of the id before hashing.
		 */
		RESERVATION("reservationId"),
		ROUTE("routeId");

		private String mPrefix;

		private Hash(String prefix) {
			mPrefix = prefix;
		}

		// Prepends the prefix to the given values before hashing
		public String getHash(String[] params) {
			// Builds a new array one longer than params, so the caller's array is left untouched,
			// e.g. ROUTE with [7] yields [routeId, 7].
			String[] values = new String[params.length + 1];
			values[0] = mPrefix;
			System.arraycopy(params, 0, values, 1, params.length);
			// Both labels feed the same OtoSecurity RESERVATION hash; only the prefix differs
			// between a route hash and a reservation hash for the same id.
			return OtoSecurity.Hash.RESERVATION.getHash(values);
		}
	}

	public static class ReservationResponse extends BaseApiResponse {
		public ReservationDetails details;
	}

	public static class ReservationListResponse extends BaseApiResponse {
		public List<ReservationDetails> reservations;
	}

	public static class ReserveResponse extends BaseApiResponse {
		public int idReservation;
	}

	public static class ReservationHistoryResponse extends BaseApiResponse {
		public List<ReservationHistory> history;
	}

	public static class ManageResponse extends BaseApiResponse {
		@SerializedName("result")
		public Reservation.Status status;
	}

}
