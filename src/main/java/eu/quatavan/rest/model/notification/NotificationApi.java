/*
 * Thin static facade over the Retrofit notification endpoints, all of them GET requests. Each
 * method forwards to the shared proxy built once by ServiceFactory. getNotifications returns an rx
 * Observable, while the other methods deliver their results through a RestCallback. The nested
 * response classes give the result field of each endpoint its element type.
 */
package eu.quatavan.rest.model.notification;

import eu.quatavan.model.notification.NotificationStorage;
import eu.quatavan.rest.model.BaseApiResponse;
import eu.quatavan.rest.model.BooleanResponse;
import eu.quatavan.rest.model.IntResponse;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.Validate;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

public class NotificationApi
{
    /**
     * Created when the class first loads and shared by every call.
     */
    static NotificationApiInterface api = ServiceFactory.create(NotificationApiInterface.class);

    private interface NotificationApiInterface
    {
        /**
         * The type enum is sent as a query string built from its string form.
         */
        @GET("/api/rest/v2/notification/getHeaders")
        void getHeaders(@Query("type") NotificationStorage.Type type, RestCallback<NotificationHeadersResponse> callback);

        @GET("/api/rest/v2/notification/getAmount")
        void getAmount(@Query("type") NotificationStorage.Type type, RestCallback<NotificationAmountResponse> callback);

        @GET("/api/rest/v2/notification/getNotifications")
        Observable<NotificationsResponse> getNotifications(@Query("type") NotificationStorage.Type type);

        /**
         * Delete is a GET keyed by both id and hash, with the same parameters as markAsRead.
         */
        @GET("/api/rest/v2/notification/delete")
        void remove(@Query("idNotification") int idNotification, @Query("notificationHash") String notificationHash, RestCallback<BooleanResponse> callback);

        @GET("/api/rest/v2/notification/deleteAll")
        void removeAll(RestCallback<IntResponse> callback);

        @GET("/api/rest/v2/notification/markAsRead")
        void markAsRead(@Query("idNotification") int idNotification, @Query("notificationHash") String notificationHash, RestCallback<BooleanResponse> callback);
    }



    public static void markAsRead(int idNotification, String notificationHash, RestCallback<BooleanResponse> callback) {
        api.markAsRead(idNotification, notificationHash, callback);
    }

    public static Observable<NotificationsResponse> getNotifications(NotificationStorage.Type type)
    {
        // Only this method and getHeaders check type for null before the request; getAmount passes
        // it through unchecked.
        Validate.notNull(type, "type");
        // Returns the Observable without subscribing, so no request starts until the caller
        // subscribes.
        return api.getNotifications(type);
    }

    public static void getHeaders(NotificationStorage.Type type, RestCallback<NotificationHeadersResponse> callback)
    {
        Validate.notNull(type, "type");
        api.getHeaders(type, callback);
    }

    public static void getAmount(NotificationStorage.Type type, RestCallback<NotificationAmountResponse> callback)
    {
        api.getAmount(type, callback);
    }

    public static void remove(int idNotification, String notificationHash, RestCallback<BooleanResponse> callback)
    {
        api.remove(idNotification, notificationHash, callback);
    }

    public static void removeAll(RestCallback<IntResponse> callback)
    {
        api.removeAll(callback);
    }

    public static class NotificationsResponse extends BaseApiResponse
    {
        /**
         * Holds full notifications, while the headers response holds only NotificationHeader
         * entries.
         */
        public List<Notification> result;
    }

    public static class NotificationHeadersResponse extends BaseApiResponse
    {
        public List<NotificationHeader> result;
    }

    public static class NotificationAmountResponse extends BaseApiResponse
    {
        /**
         * A plain int, so a missing value reads as 0.
         */
        public int result;
    }
}
