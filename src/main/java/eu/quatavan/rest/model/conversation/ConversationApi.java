/*
 * Static entry point for the conversation REST endpoints, backed by one Retrofit proxy created
 * when the class loads. Each public method forwards to the private interface, which fixes the path
 * and the type query value, and results arrive asynchronously through the RestCallback. Calls that
 * open, save or mark a conversation first build a hash from a Hash prefix, the logged-in user's id
 * and the identifying fields. They therefore need a logged-in session and throw before any request
 * otherwise. Listing, counting and contact search send no hash and do not read the session.
 */
package eu.quatavan.rest.model.conversation;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.model.conversation.ConversationHeadersManager;
import eu.quatavan.model.conversation.ConversationManager;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.model.session.OtoSessionException;
import eu.quatavan.rest.model.BaseApiResponse;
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

public class ConversationApi {

    /**
     * Shared by every method and static, so the same proxy lives for the process once
     * ConversationApi is first used.
     */
    static ConversationApiInterface api =
            ServiceFactory.create(ConversationApiInterface.class);

    /**
     * offset and limit pass unchanged into the query string for paging; the type is fixed in the
     * interface's path.
     */
    public static void headersAll(int offset, int limit, RestCallback<ConversationsHeadersResponse> callback) {
        api.headersAll(offset, limit, callback);
    }

    public static void headersUnread(int offset, int limit, RestCallback<ConversationsHeadersResponse> callback) {
        api.headersUnread(offset, limit, callback);
    }

    public static void headersRead(int offset, int limit, RestCallback<ConversationsHeadersResponse> callback) {
        api.headersRead(offset, limit, callback);
    }

    /**
     * Dispatches on the header filter; only ALL, READ and UNREAD are handled, and for any other
     * value no request is sent and the callback is never invoked.
     */
    public static void headers(ConversationHeadersManager.Type type, int offset, int limit, RestCallback<ConversationsHeadersResponse> callback) {
        switch (type) {
            case ALL:
                headersAll(offset, limit, callback);
                break;
            case READ:
                headersRead(offset, limit, callback);
                break;
            case UNREAD:
                headersUnread(offset, limit, callback);
                break;
        }
    }
    /**
     * Counts use the same all, unread and read split as the header lists, with no paging.
     */
    public static void amountAll(RestCallback<ConversationsAmountResponse> callback) {
        api.amountAll(callback);
    }

    public static void amountUnread(RestCallback<ConversationsAmountResponse> callback) {
        api.amountUnread(callback);
    }

    public static void amountRead(RestCallback<ConversationsAmountResponse> callback) {
        api.amountRead(callback);
    }

    /**
     * The user id is used only inside the hash; the request sends just the conversation id and
     * hash. Example: user 5 opening conversation 42 hashes ["conversationId", "5", "42"].
     */
    public static void conversationById(int idConversation, RestCallback<ConversationResponse> callback) {
        String hash = Hash.CONVERSATION.getHash(new String[]{
                String.valueOf(getIdUserFrom()), String.valueOf(idConversation)});
        api.conversationById(idConversation, hash, callback);
    }

    /**
     * getIdUserFrom runs twice, once for the hash and once for the idUserFrom parameter; both read
     * the same session user.
     */
    public static void conversationByUser(int idUserTo, RestCallback<ConversationResponse> callback) {
        String hash = Hash.USER.getHash(new String[]{
                String.valueOf(getIdUserFrom()), String.valueOf(idUserTo)});
        api.conversationByUser(getIdUserFrom(), idUserTo, hash, callback);
    }

    /**
     * The hash covers sender, recipient, route id and the two location names in that order, but
     * not the coordinates, which travel separately as strings from LatLngUtils.toLonLat. The array
     * order is part of the hashed input, so reordering it changes the hash.
     */
    public static void conversationByRoute(ConversationManager.ConversationContext context, RestCallback<ConversationResponse> callback) {
        String hash = Hash.ROUTE.getHash(new String[]{
                String.valueOf(getIdUserFrom()),
                String.valueOf(context.idUserTo),
                String.valueOf(context.idRoute),
                context.from,
                context.to});
        api.conversationByRoute(getIdUserFrom(), context.idUserTo,
                context.idRoute, context.from, context.to,
                LatLngUtils.toLonLat(context.fromPt),
                LatLngUtils.toLonLat(context.toPt), hash, callback);
    }

    public static void conversationByReservation(int idReservation, RestCallback<ConversationResponse> callback) {
        String hash = Hash.RESERVATION.getHash(new String[]{
                String.valueOf(getIdUserFrom()), String.valueOf(idReservation)});
        api.conversationByReservation(idReservation, hash, callback);
    }

    /**
     * Uses the same CONVERSATION hash as conversationById and markAsRead, so one user and
     * conversation pair yields one hash for reading, posting and marking.
     */
    public static void saveById(int idConversation, String message,
            RestCallback<ConversationSaveResponse> callback) {
        String hash = Hash.CONVERSATION.getHash(new String[]{
                String.valueOf(getIdUserFrom()), String.valueOf(idConversation)});
        api.saveMessageById(idConversation, hash, message, callback);
    }

    public static void saveByUser(int idUserTo, String message,
            RestCallback<ConversationSaveResponse> callback) {
        String hash = Hash.USER.getHash(new String[]{
                String.valueOf(getIdUserFrom()), String.valueOf(idUserTo)});
        // The message text goes in the form body, while the ids and hash go in the query string,
        // as declared on saveMessageByUser.
        api.saveMessageByUser(getIdUserFrom(), idUserTo, hash, message, callback);
    }

    public static void saveByRoute(int idRoute, int idUserTo,
            String locationFrom, LatLng pointFrom,
            String locationTo, LatLng pointTo, String message,
            RestCallback<ConversationSaveResponse> callback) {
        String hash = Hash.ROUTE.getHash(new String[]{
                String.valueOf(getIdUserFrom()),
                String.valueOf(idUserTo),
                String.valueOf(idRoute),
                locationFrom,
                locationTo});
        // Unlike conversationByRoute, this request carries no idUserFrom, although the hash built
        // above still includes the sender's id.
        api.saveMessageByRoute(idUserTo, idRoute, locationFrom, locationTo,
                LatLngUtils.toLonLat(pointFrom),
                LatLngUtils.toLonLat(pointTo), hash, message, callback);
    }

    public static void saveByReservation(int idReservation, String message,
            RestCallback<ConversationSaveResponse> callback) {
        String hash = Hash.RESERVATION.getHash(new String[]{
                String.valueOf(getIdUserFrom()), String.valueOf(idReservation)});
        api.saveMessageByReservation(idReservation, hash, message, callback);
    }

    /**
     * Authorised with the CONVERSATION hash, like conversationById, and sent as a GET.
     */
    public static void markAsRead(int idConversation, RestCallback<MarkAsReadResponse> callback) {
        String hash = Hash.CONVERSATION.getHash(new String[]{
                String.valueOf(getIdUserFrom()), String.valueOf(idConversation)});
        api.markAsRead(idConversation, hash, callback);
    }

    /**
     * Sends the search text, offset and limit unchanged, with no hash and no login check.
     */
    public static void contacts(String query, int offset, int limit,
            RestCallback<ContactsResponse> callback) {
        api.contacts(query, offset, limit, callback);
    }

    /**
     * The type value in each path's query string selects the server-side variant. A RestCallback
     * as the last parameter makes every method asynchronous with a void return.
     */
    private interface ConversationApiInterface {

        @GET("/api/rest/v2/conversation/getHeaders?type=all")
        void headersAll(@Query("offset") int offset, @Query("limit") int limit,
                RestCallback<ConversationsHeadersResponse> callback);

        @GET("/api/rest/v2/conversation/getHeaders?type=unread")
        void headersUnread(@Query("offset") int offset, @Query("limit") int limit,
                RestCallback<ConversationsHeadersResponse> callback);

        @GET("/api/rest/v2/conversation/getHeaders?type=read")
        void headersRead(@Query("offset") int offset, @Query("limit") int limit,
                RestCallback<ConversationsHeadersResponse> callback);


        @GET("/api/rest/v2/conversation/getAmount?type=all")
        void amountAll(RestCallback<ConversationsAmountResponse> callback);

        @GET("/api/rest/v2/conversation/getAmount?type=unread")
        void amountUnread(RestCallback<ConversationsAmountResponse> callback);

        @GET("/api/rest/v2/conversation/getAmount?type=read")
        void amountRead(RestCallback<ConversationsAmountResponse> callback);


        @GET("/api/rest/v2/conversation/getConversation?type=CONVERSATION")
        void conversationById(@Query("idConversation") int idConversation,
                @Query("conversationHash") String conversationHash,
                RestCallback<ConversationResponse> callback);

        @GET("/api/rest/v2/conversation/getConversation?type=USER")
        void conversationByUser(@Query("idUserFrom") int idUserFrom,
                @Query("idUserTo") int idUserTo,
                @Query("conversationHash") String conversationHash,
                RestCallback<ConversationResponse> callback);

        @GET("/api/rest/v2/conversation/getConversation?type=ROUTE")
        void conversationByRoute(@Query("idUserFrom") int idUserFrom,
                @Query("idUserTo") int idUserTo,
                @Query("idRoute") int idRoute,
                @Query("searchLocationFrom") String searchLocationFrom,
                @Query("searchLocationTo") String searchLocationTo,
                @Query("searchPointFrom") String searchPointFrom,
                @Query("searchPointTo") String searchPointTo,
                @Query("conversationHash") String conversationHash,
                RestCallback<ConversationResponse> callback);

        @GET("/api/rest/v2/conversation/getConversation?type=RESERVATION")
        void conversationByReservation(@Query("idReservation") int idReservation,
                @Query("conversationHash") String conversationHash,
                RestCallback<ConversationResponse> callback);


        @POST("/api/rest/v2/conversation/saveMessage?type=CONVERSATION")
        @FormUrlEncoded
        void saveMessageById(@Query("idConversation") int idConversation,
                @Query("conversationHash") String conversationHash,
                @Field("message") String message,
                RestCallback<ConversationSaveResponse> callback);

        @POST("/api/rest/v2/conversation/saveMessage?type=USER")
        @FormUrlEncoded
        void saveMessageByUser(@Query("idUserFrom") int idUserFrom,
                @Query("idUserTo") int idUserTo,
                @Query("conversationHash") String conversationHash,
                @Field("message") String message,
                RestCallback<ConversationSaveResponse> callback);

        @POST("/api/rest/v2/conversation/saveMessage?type=ROUTE")
        @FormUrlEncoded
        void saveMessageByRoute(@Query("idUserTo") int idUserTo,
                @Query("idRoute") int idRoute,
                @Query("searchLocationFrom") String searchLocationFrom,
                @Query("searchLocationTo") String searchLocationTo,
                @Query("searchPointFrom") String searchPointFrom,
                @Query("searchPointTo") String searchPointTo,
                @Query("conversationHash") String conversationHash,
                @Field("message") String message,
                RestCallback<ConversationSaveResponse> callback);

        @POST("/api/rest/v2/conversation/saveMessage?type=RESERVATION")
        @FormUrlEncoded
        void saveMessageByReservation(@Query("idReservation") int idReservation,
                @Query("conversationHash") String conversationHash,
                @Field("message") String message,
                RestCallback<ConversationSaveResponse> callback);


        @GET("/api/rest/v2/conversation/markAsRead")
        void markAsRead(@Query("idConversation") int idConversation,
                @Query("conversationHash") String conversationHash,
                RestCallback<MarkAsReadResponse> callback);


        @GET("/api/rest/v2/conversation/contacts")
        void contacts(@Query("search") String query, @Query("offset") int offset,
                @Query("limit") int limit,
                RestCallback<ContactsResponse> callback);
    }

    /**
     * Reads the sender id from the session singleton. When no user is logged in it throws
     * OtoSessionException, so callers fail synchronously before any hash is computed or request is
     * sent.
     */
    private static int getIdUserFrom() {
        if (!OtoSession.getInstance().isLogged())
            throw new OtoSessionException("User must be logged");

        return OtoSession.getInstance().getUser().idUser;
    }

    /**
     * The response types below are deserialized from JSON; each adds its payload fields to those
     * of BaseApiResponse.
     */
    public static class ConversationsHeadersResponse extends BaseApiResponse {
        public int foundRows;
        public List<ConversationHeader> headers;
    }

    public static class ConversationsAmountResponse extends BaseApiResponse {
        public int amount;
    }

    public static class ConversationResponse extends BaseApiResponse {
        public Conversation conversation;
    }

    public static class ConversationSaveResponse extends BaseApiResponse {
        public ConversationUpdate conversationUpdate;
    }


    public static class MarkAsReadResponse extends BaseApiResponse {
        public int result;
    }

    public static class ContactsResponse extends BaseApiResponse {
        public int foundRows;
        public List<Contact> contacts;
    }

    /**
     * Each constant supplies the prefix prepended to the parameters, so the same ids hashed under
     * different kinds form different input arrays.
     */
    public enum Hash {
        USER("userId"),
        CONVERSATION("conversationId"),
        RESERVATION("reservationId"),
        ROUTE("routeData");

        private String mPrefix;

        Hash(String prefix) {
            mPrefix = prefix;
        }

        /**
         * Builds a new array one slot longer than params, with the prefix in slot 0 and params
         * copied after it, then hands it to OtoSecurity's conversation hash. Example: USER with
         * ["5", "9"] becomes ["userId", "5", "9"]. params itself is not modified.
         */
        public String getHash(String[] params) {
            String data[] = new String[params.length + 1];
            data[0] = mPrefix;
            System.arraycopy(params, 0, data, 1, params.length);

            return OtoSecurity.Hash.CONVERSATION.getHash(data);
        }
    }

}
