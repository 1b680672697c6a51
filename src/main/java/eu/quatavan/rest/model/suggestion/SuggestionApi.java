/*
 * Wraps the suggestion REST endpoints in static methods over one Retrofit proxy, which
 * ServiceFactory creates when the class loads. getMatch and matches turn a Date into a string with
 * DateUtils' SQL_DATE format before it goes into the query. Callback methods run asynchronously
 * and report through RestCallback, while matches returns an RxJava Observable that performs the
 * request when subscribed.
 */
package eu.quatavan.rest.model.suggestion;

import eu.quatavan.rest.model.BaseApiResponse;
import eu.quatavan.rest.model.BooleanResponse;
import eu.quatavan.rest.model.EmptyResponse;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.DateUtils;

import java.util.Date;
import java.util.List;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

public class SuggestionApi {

    private static final SuggestionApiInterface api = ServiceFactory.create(SuggestionApiInterface.class);

    public static void getMatch(int idMatch, Date date, RestCallback<MatchResponse> callback) {
        api.getMatch(idMatch, DateUtils.format(DateUtils.Format.SQL_DATE, date), callback);
    }

    public static Observable<MatchesResponse> matches(int idRoute, Date date) {
        return api.matches(idRoute, DateUtils.format(DateUtils.Format.SQL_DATE, date));
    }

    /**
     * The role goes out as a query parameter in its string form.
     */
    public static void markMatchAsRead(int idMatch, Role userRole, RestCallback<EmptyResponse> callback) {
        api.markMatchAsRead(idMatch, userRole, callback);
    }

    public static void cancelMatch(int idSuggestion, Role userRole, RestCallback<BooleanResponse> callback) {
        api.cancelMatch(idSuggestion, userRole, callback);
    }

    /**
     * Gson targets for the responses: one detailed match, or the list of matches for a route and
     * day.
     */
    public class MatchResponse extends BaseApiResponse {

        public SuggestionDetails match;

    }

    public class MatchesResponse extends BaseApiResponse {

        public List<Suggestion> matches;

    }

    /**
     * Paths and parameter names must match the server; every call here is a GET with query
     * parameters.
     */
    private interface SuggestionApiInterface {

        @GET("/api/rest/v2/suggestion/getMatch")
        void getMatch(@Query("idMatch") int idMatch, @Query("date") String format, RestCallback<MatchResponse> callback);

        @GET("/api/rest/v2/suggestion/matches")
        Observable<MatchesResponse> matches(@Query("idRoute") int idRoute, @Query("date") String date);

        @GET("/api/rest/v2/suggestion/markMatchAsRead")
        void markMatchAsRead(@Query("idMatch") int idMatch, @Query("userRole") Role userRole, RestCallback<EmptyResponse> callback);

        @GET("/api/rest/v2/suggestion/cancelMatch")
        void cancelMatch(@Query("idSuggestion") int idSuggestion, @Query("userRole") Role userRole, RestCallback<BooleanResponse> callback);

    }
}
