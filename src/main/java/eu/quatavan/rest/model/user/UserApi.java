/*
 * Wraps the user REST endpoints in static methods over one Retrofit proxy, created in the static
 * initialiser. Each call that takes a user id also sends a hash that OtoSecurity.Hash.LINK
 * computes from that id. Methods taking a RestCallback return at once and deliver the result
 * through it. Methods returning a response block the calling thread until the server answers, so
 * they belong off the Android main thread. The nested classes are the Gson targets for the
 * responses.
 */
package eu.quatavan.rest.model.user;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.mqtt.api.MqttGeofencePush;
import eu.quatavan.rest.model.BaseApiResponse;
import eu.quatavan.rest.model.BooleanResponse;
import eu.quatavan.rest.model.EmptyResponse;
import eu.quatavan.rest.model.common.Currency;
import eu.quatavan.rest.model.common.Rating;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.LatLngUtils;
import eu.quatavan.util.OtoSecurity;

import java.util.List;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public class UserApi {

    /**
     * Assigned once when the class initialises; every wrapper below goes through it.
     */
    static UserApiInterface api;

    static {
        api = ServiceFactory.create(UserApiInterface.class);
    }

    public static void getDetails(int idUser, RestCallback<UserDetailsResponse> callback) {
        // The id and its hash go out as form fields named idUser and hashUser.
        api.details(idUser, OtoSecurity.Hash.LINK.getHash(idUser), callback);
    }

    public static void positionUpdate(int idUser, LatLng position, float bearing, RestCallback<EmptyResponse> callback) {
        // The position is wrapped in LatLngUtils.Formatter, whose string form becomes the "point"
        // form value; this endpoint names its hash field "hash", not "hashUser".
        api.positionUpdate(idUser, OtoSecurity.Hash.LINK.getHash(idUser), new LatLngUtils.Formatter(position), bearing, callback);
    }

    public static void positionPrivilege(int idUser, UserPositionPrivilege privilege, Integer idUserTo, RestCallback<EmptyResponse> callback) {
        api.positionPrivilege(idUser, OtoSecurity.Hash.LINK.getHash(idUser), privilege, idUserTo, callback);
    }

    /**
     * Blocking twin of the method above: the same request, but the caller waits and gets the
     * response back.
     */
    public static EmptyResponse positionPrivilege(int idUser, UserPositionPrivilege privilege, Integer idUserTo) {
        return api.positionPrivilege(idUser, OtoSecurity.Hash.LINK.getHash(idUser), privilege, idUserTo);
    }

    public static void getUserRoutes(RestCallback<UserRoutesResponse> callback) {
        api.userRoutes(callback);
    }

    public static void getComments(int idUser, RestCallback<Comment.CommentResponse> callback) {
        api.comments(idUser, OtoSecurity.Hash.LINK.getHash(idUser), callback);
    }

    public static void getRating(int idUser, RestCallback<RatingResponse> callback) {
        api.rating(idUser, OtoSecurity.Hash.LINK.getHash(idUser), callback);
    }

    public static void getPhone(int idUser, RestCallback<PhoneResponse> callback) {
        api.phone(idUser, OtoSecurity.Hash.LINK.getHash(idUser), callback);
    }

    public static void getMissingFields(int idUser, RestCallback<MissingFieldsResponse> callback) {
        api.missingFields(idUser, OtoSecurity.Hash.LINK.getHash(idUser), callback);
    }

    public static void geofenceEvent(String[] identifier, MqttGeofencePush.Transition transition, LatLng position, boolean mock, RestCallback<EmptyResponse> callback) {
        // mock goes out as 1 or 0 and the transition as the integer from toInt(). Each identifier
        // is sent as its own identifier[] field.
        api.geofenceEvent(identifier, transition.toInt(), new LatLngUtils.Formatter(position), mock ? 1 : 0, callback);
    }

    /**
     * Blocking variant that also sends the bearing, which the callback variant does not.
     */
    public static EmptyResponse geofenceEvent(String[] identifier, MqttGeofencePush.Transition transition, LatLng position, float bearing, boolean mock) {
        return api.geofenceEvent(identifier, transition.toInt(), new LatLngUtils.Formatter(position), bearing, mock ? 1 : 0);
    }

    /**
     * Blocks until the server answers; the id goes out as a query parameter.
     */
    public static BooleanResponse confirmMqttMessage(int id) {
        return api.confirmMqttMessage(id);
    }

    /**
     * Both arguments are boxed, so either may be null and is then left out of the form body.
     */
    public static void reimbursement(Integer idRoute, Float amount, RestCallback<ReimbursementResponse> callback) {
        api.reimbursement(idRoute, amount, callback);
    }

    public static void invitationInfo(RestCallback<InvitationInfoResponse> callback) {
        api.invitationInfo(callback);
    }

    public static void requestPosition(int idRoute, RestCallback<RequestPositionResponse> callback) {
        api.requestPosition(idRoute, callback);
    }

    /**
     * Paths, HTTP methods and field names must match the server exactly; POST methods are
     * form-encoded, and GET methods use query parameters.
     */
    private interface UserApiInterface {

        @POST("/api/rest/v2/user/positionUpdate")
        @FormUrlEncoded
        void positionUpdate(@Field("idUser") int idUser, @Field("hash") String hash,
                            @Field("point") LatLngUtils.Formatter point, @Field("bearing") float bearing, RestCallback<EmptyResponse> callback);

        @POST("/api/rest/v2/user/positionPrivilege")
        @FormUrlEncoded
        void positionPrivilege(@Field("idUser") int idUser, @Field("hash") String hash,
                               @Field("privilege") UserPositionPrivilege privilege, @Field("idUserTo") Integer idUserTo, RestCallback<EmptyResponse> callback);

        /**
         * Two methods share this path; Retrofit picks callback or blocking execution from the
         * signature, not the path.
         */
        @POST("/api/rest/v2/user/positionPrivilege")
        @FormUrlEncoded
        EmptyResponse positionPrivilege(@Field("idUser") int idUser, @Field("hash") String hash,
                                        @Field("privilege") UserPositionPrivilege privilege, @Field("idUserTo") Integer idUserTo);

        @GET("/api/rest/v2/user/userRoutes")
        void userRoutes(RestCallback<UserRoutesResponse> callback);

        @POST("/api/rest/v2/user/comments")
        @FormUrlEncoded
        void comments(@Field("idUser") int idUser, @Field("hashUser") String hashUser, RestCallback<Comment.CommentResponse> callback);

        @POST("/api/rest/v2/user/rating")
        @FormUrlEncoded
        void rating(@Field("idUser") int idUser, @Field("hashUser") String hashUser, RestCallback<RatingResponse> callback);

        @POST("/api/rest/v2/user/getPhone")
        @FormUrlEncoded
        void phone(@Field("idUser") int idUser, @Field("hashUser") String hashUser, RestCallback<PhoneResponse> callback);

        @POST("/api/rest/v2/user/details")
        @FormUrlEncoded
        void details(@Field("idUser") int idUser, @Field("hashUser") String hashUser, RestCallback<UserDetailsResponse> callback);

        @POST("/api/rest/v2/user/missingFields")
        @FormUrlEncoded
        void missingFields(@Field("idUser") int idUser, @Field("hashUser") String hashUser, RestCallback<MissingFieldsResponse> callback);

        @POST("/api/rest/v2/user/geofenceEvent")
        @FormUrlEncoded
        void geofenceEvent(@Field("identifier[]") String[] identifier, @Field("transition") int transition, @Field("position") LatLngUtils.Formatter position, @Field("mock") int mock, RestCallback<EmptyResponse> callback);

        @POST("/api/rest/v2/user/geofenceEvent")
        @FormUrlEncoded
        EmptyResponse geofenceEvent(@Field("identifier[]") String[] identifier, @Field("transition") int transition, @Field("position") LatLngUtils.Formatter position, @Field("bearing") float bearing, @Field("mock") int mock);

        @GET("/api/rest/v2/user/confirmMqttMessage")
        BooleanResponse confirmMqttMessage(@Query("id") int id);

        @POST("/api/rest/v2/user/reimbursement")
        @FormUrlEncoded
        void reimbursement(@Field("idRoute") Integer idRoute, @Field("amount") Float amount, RestCallback<ReimbursementResponse> callback);

        @GET("/api/rest/v2/user/invitationInfo")
        void invitationInfo(RestCallback<InvitationInfoResponse> callback);

        @GET("/api/rest/v2/user/requestPosition")
        void requestPosition(@Query("idRoute") int idRoute, RestCallback<RequestPositionResponse> callback);

    }

    public static class UserDetailsResponse extends BaseApiResponse {

        public UserDetails details;

    }

    public static class RatingResponse extends BaseApiResponse {

        public Rating rating;

    }

    public static class PhoneResponse extends BaseApiResponse {

        public String phone;
        public String prePhone;
        public String fullPhone;
        public boolean logged;
        public boolean isVisible;

    }

    public static class ReimbursementResponse extends BaseApiResponse {

        public boolean reimbursement;
        public boolean payments;
        /**
         * Three driver entries and one passenger entry, each with price, fee, sum and
         * reimbursement amounts.
         */
        public Reimbursement driver1;
        public Reimbursement driver2;
        public Reimbursement driver3;
        public Reimbursement passenger;
        public String caption;

        public static class Reimbursement {

            public Currency price;
            public Currency fee;
            public Currency sum;
            public Currency reimbursement;

        }

        /**
         * Needs passenger, driver1 and driver2; driver3 may be null, so a response missing only
         * driver3 is still valid.
         */
        public boolean isValid() {
            return passenger != null && driver1 != null && driver2 != null;
        }
    }

    public static class MissingFieldsResponse extends BaseApiResponse {

        public List<String> missingFields;

    }

    public static class InvitationInfoResponse extends BaseApiResponse {

        /**
         * Content for the invitation dialog, which InfoDialogContent.getBuilder turns into a
         * dialog builder.
         */
        public InfoDialogContent content;

    }
}
