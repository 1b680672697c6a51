/*
 * Client for the v2 ride REST endpoints: typed response holders that Gson fills, static wrappers
 * that turn Date values into SQL-date strings and flatten lists, and a private Retrofit interface
 * that binds each call to its path. Every wrapper forwards to one shared proxy built by
 * ServiceFactory when the class is loaded. Calls come in two styles, Observable for reactive use
 * and RestCallback for callback delivery. The route and reservation variants of an endpoint differ
 * only by the fixed type query parameter in the path.
 */
package eu.quatavan.rest.model.ride;

import com.annimon.stream.Stream;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.gson.SqlDate;
import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.rest.gson.Time;
import eu.quatavan.rest.model.BaseApiResponse;
import eu.quatavan.rest.model.BooleanResponse;
import eu.quatavan.rest.model.EmptyResponse;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.rest.model.route.UpcomingTrip;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.DateUtils;

import java.util.Date;
import java.util.List;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

import rx.Observable;

import static com.annimon.stream.Collectors.toList;
import static eu.quatavan.util.DateUtils.Format.SQL_DATE;
import static eu.quatavan.util.Utility.implode;

public class RideApi {

    /**
     * Created in the static initializer, so all wrappers share one proxy and an exception from
     * ServiceFactory.create surfaces as ExceptionInInitializerError on first use of RideApi.
     */
    private static final RideApiInterface api = ServiceFactory.create(RideApiInterface.class);

    /* Responses */

    public static class UpcomingResponse extends BaseApiResponse {
        public int foundRows;
        public List<UpcomingTrip> trips;
    }

    public static class RidesResponse extends BaseApiResponse {
        public int foundRows;
        public List<Ride> rides;
    }

    /**
     * SerializedName maps the JSON key nextTrip onto date; idRoute is a boxed Integer, so a
     * missing value stays null instead of 0.
     */
    public static class GetNextTripResponse extends BaseApiResponse {
        @SerializedName("idRoute")
        public Integer idRoute;
        @SerializedName("nextTrip")
        public SqlDate date;
    }

    public static class RideRouteResponse extends BaseApiResponse {
        public RideDayRoute ride;
    }

    public static class RideGeneralRouteResponse extends BaseApiResponse {
        public RideGeneralRoute ride;
    }

    public static class RideReservationResponse extends BaseApiResponse {
        public RideDayReservation ride;
    }

    public static class RideGeneralReservationResponse extends BaseApiResponse {
        public RideGeneralReservation ride;
    }

    public static class TripsResponse extends BaseApiResponse {
        public int foundRows;
        public List<RideTrip> trips;
    }

    /**
     * Each stop carries three timestamps: expected, arrival and departure.
     */
    public static class TripPlanResponse extends BaseApiResponse {
        public List<Stop> stops;
        public static class Stop {
            public SqlDateTime expected;
            public SqlDateTime arrival;
            public SqlDateTime departure;
        }
    }

    public static class TripInfoResponse extends BaseApiResponse {
        public AbsTrip.Info trip;
    }

    public static class TripsInfoResponse extends BaseApiResponse {
        public List<AbsTrip.Info> trips;
    }

    /* API */

    public static void getNextTrip(RestCallback<GetNextTripResponse> callback) {
        api.getNextTrip(callback);
    }

    /**
     * Formats date as a SQL date, and flattens each list with implode using "|" as separator into
     * one query string. Both lists must be non-null, since toArray is called on them.
     */
    public static void tripPlan(
        Date date,
        List<String> expectedTimes,
        List<Integer> legDurations,
        int offset,
        RestCallback<TripPlanResponse> callback
    ) {
        api.tripPlan(
            DateUtils.format(SQL_DATE, date),
            implode("|", expectedTimes.toArray()),
            implode("|", legDurations.toArray()),
            offset,
            callback
        );
    }

    public static Observable<UpcomingResponse> getUpcoming(
        Integer offset,
        Integer limit
    ) {
        return api.upcoming(
            offset,
            limit
        );
    }

    /**
     * Without a date the general route response is requested; the overload below adds a date query
     * and expects the day-specific RideRouteResponse.
     */
    public static Observable<RideGeneralRouteResponse> getRideRoute(int id) {
        return api.getRideRoute(id);
    }

    public static Observable<RideRouteResponse> getRideRoute(int id, Date date) {
        return api.getRideRoute(id, DateUtils.format(SQL_DATE, date));
    }

    public static Observable<RideGeneralReservationResponse> getRideReservation(int id) {
        return api.getRideReservation(id);
    }

    /**
     * Unlike the other date-taking wrappers this one accepts a null date, passing null so Retrofit
     * leaves date out of the query.
     */
    public static void getRideReservation(
        int id,
        Date date,
        RestCallback<RideReservationResponse> callback
    ) {
        api.getRideReservation(
            id,
            date != null ? DateUtils.format(SQL_DATE, date) : null,
            callback
        );
    }

    /**
     * The cancel and restore wrappers differ only in endpoint and in the type value fixed in its
     * path; each formats date as a SQL date before sending.
     */
    public static void cancelTripRoute(int id, Date date, RestCallback<EmptyResponse> callback) {
        api.cancelTripRoute(id, DateUtils.format(SQL_DATE, date), callback);
    }

    public static void cancelTripReservation(int id, Date date, RestCallback<EmptyResponse> callback) {
        api.cancelTripReservation(id, DateUtils.format(SQL_DATE, date), callback);
    }

    public static void restoreTripRoute(int id, Date date, RestCallback<EmptyResponse> callback) {
        api.restoreTripRoute(id, DateUtils.format(SQL_DATE, date), callback);
    }

    public static void restoreTripReservation(int id, Date date, RestCallback<EmptyResponse> callback) {
        api.restoreTripReservation(id, DateUtils.format(SQL_DATE, date), callback);
    }

    /**
     * The int offset and limit are autoboxed to the interface's Integer parameters, so they are
     * always present in the query.
     */
    public static void getTripsRoute(int id, int offset, int limit, RestCallback<TripsResponse> callback) {
        api.getTripsRoute(id, offset, limit, callback);
    }

    public static void getTripsReservation(int id, int offset, int limit, RestCallback<TripsResponse> callback) {
        api.getTripsReservation(id, offset, limit, callback);
    }

    public static void getTripsInfo(int idRoute, Date date, RestCallback<TripsInfoResponse> callback) {
        api.tripsInfo(idRoute, DateUtils.format(SQL_DATE, date), callback);
    }

    /**
     * Formats every date in the array to a SQL-date string and sends them as a form array; a null
     * time stays null and Retrofit omits it from the form, otherwise the text from toStringHMS is
     * sent.
     */
    public static void tripsUpdate(int idRoute, Date[] dates, Time time, Route.TimeBase timeBase, Route.Type type, RestCallback<BooleanResponse> callback) {
        api.tripsUpdate(idRoute,
            Stream.of(dates).map(date -> DateUtils.format(SQL_DATE, date)).collect(toList()).toArray(new String[0]),
            time != null ? time.toStringHMS() : null,
            timeBase,
            type,
            callback
        );
    }

    public static void getTripInfo(int idRoute, Date date, RestCallback<TripInfoResponse> callback) {
        api.tripInfo(idRoute, DateUtils.format(SQL_DATE, date), callback);
    }

    /**
     * Single-date form of tripsUpdate, posting to tripUpdate with the same time handling.
     */
    public static void tripUpdate(int idRoute, Date date, Time time, Route.TimeBase timeBase, Route.Type type, RestCallback<BooleanResponse> callback) {
        api.tripUpdate(idRoute,
            DateUtils.format(SQL_DATE, date),
            time != null ? time.toStringHMS() : null,
            timeBase,
            type,
            callback);
    }

    /**
     * Methods returning Observable are delivered through RxJava, while void methods with a
     * callback run asynchronously and report through it. The type query parameter is fixed in each
     * path, so route and reservation variants share an endpoint.
     */
    private interface RideApiInterface {
        @GET("/api/rest/v2/ride/upcoming")
        Observable<UpcomingResponse> upcoming(@Query("offset") Integer offset, @Query("limit") Integer limit);

        @GET("/api/rest/v2/ride/getRide?type=route")
        Observable<RideGeneralRouteResponse> getRideRoute(@Query("id") int id);

        @GET("/api/rest/v2/ride/getRide?type=route")
        Observable<RideRouteResponse> getRideRoute(@Query("id") int id, @Query("date") String date);

        @GET("/api/rest/v2/ride/getRide?type=route")
        void getRideRoute(@Query("id") int id, RestCallback<RideGeneralRouteResponse> callback);

        @GET("/api/rest/v2/ride/getRide?type=reservation")
        Observable<RideGeneralReservationResponse> getRideReservation(@Query("id") int id);

        @GET("/api/rest/v2/ride/getRide?type=reservation")
        void getRideReservation(@Query("id") int id, RestCallback<RideGeneralReservationResponse> callback);

        @GET("/api/rest/v2/ride/getRide?type=reservation")
        void getRideReservation(@Query("id") int id, @Query("date") String date, RestCallback<RideReservationResponse> callback);

        @GET("/api/rest/v2/ride/cancelTrip?type=route")
        void cancelTripRoute(@Query("id") int id, @Query("date") String date, RestCallback<EmptyResponse> callback);

        @GET("/api/rest/v2/ride/cancelTrip?type=reservation")
        void cancelTripReservation(@Query("id") int id, @Query("date") String date, RestCallback<EmptyResponse> callback);

        @GET("/api/rest/v2/ride/restoreTrip?type=route")
        void restoreTripRoute(@Query("id") int id, @Query("date") String date, RestCallback<EmptyResponse> callback);

        @GET("/api/rest/v2/ride/restoreTrip?type=reservation")
        void restoreTripReservation(@Query("id") int id, @Query("date") String date, RestCallback<EmptyResponse> callback);

        /**
         * offset and limit are boxed here, so a null would be dropped from the query; the wrappers
         * always pass ints.
         */
        @GET("/api/rest/v2/ride/getTrips?type=route")
        void getTripsRoute(@Query("id") int id, @Query("offset") Integer offset, @Query("limit") Integer limit, RestCallback<TripsResponse> callback);

        @GET("/api/rest/v2/ride/getTrips?type=reservation")
        void getTripsReservation(@Query("id") int id, @Query("offset") Integer offset, @Query("limit") Integer limit, RestCallback<TripsResponse> callback);

        @GET("/api/rest/v2/ride/getNextTrip")
        void getNextTrip(RestCallback<GetNextTripResponse> callback);

        @GET("/api/rest/v2/ride/tripsInfo")
        void tripsInfo(@Query("idRoute") int idRoute, @Query("date") String date, RestCallback<TripsInfoResponse> callback);

        /**
         * Form-encoded POST; the dates[] field is repeated once per array element, and the enum
         * fields go out as their string values.
         */
        @FormUrlEncoded
        @POST("/api/rest/v2/ride/tripsUpdate")
        void tripsUpdate(@Field("idRoute") int idRoute, @Field("dates[]") String[] dates, @Field("time") String time, @Field("timeBase") Route.TimeBase timeBase, @Field("type") Route.Type type, RestCallback<BooleanResponse> callback);

        @GET("/api/rest/v2/ride/tripInfo")
        void tripInfo(@Query("idRoute") int idRoute, @Query("date") String date, RestCallback<TripInfoResponse> callback);

        @FormUrlEncoded
        @POST("/api/rest/v2/ride/tripUpdate")
        void tripUpdate(@Field("idRoute") int idRoute, @Field("date") String date, @Field("time") String time, @Field("timeBase") Route.TimeBase timeBase, @Field("type") Route.Type type, RestCallback<BooleanResponse> callback);

        /**
         * Both list parameters arrive already flattened into one string each by the tripPlan
         * wrapper.
         */
        @GET("/api/rest/v2/ride/tripPlan")
        void tripPlan(@Query("date") String date, @Query("expectedTimes") String expectedTimes, @Query("legDurations") String legDurations, @Query("offset") int offset, RestCallback<TripPlanResponse> callback);
    }
}
