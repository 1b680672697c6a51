/*
 * Builds request URLs for the notifications API module: each URL carries the module name and a
 * method name, plus parameters for some calls. Builder covers the list-style methods and adds a
 * type parameter taken from the read state. The static factories cover the mark-as-read,
 * no-vehicle and verify-email calls.
 */
package eu.quatavan.model.notifications.api;

import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.model.UnreadReadAllStorage;
import eu.quatavan.util.Validate;

public class NotificationsUrl extends OtoApiUrl {

    public static final String MODULE = "notifications";

    public static class Builder {

        /**
         * Each constant maps to one server method name in build().
         */
        public enum Method {
            GET_NOTIFICATIONS, GET_NOTIFICATION_HEADERS, GET_NOTIFICATIONS_AMOUNT
        };

        private Method mMethod;
        private UnreadReadAllStorage.Type mType;

        public Builder setMethod(Method method) {
            mMethod = method;
            return this;
        }

        public Builder setType(UnreadReadAllStorage.Type type) {
            mType = type;
            return this;
        }

        public NotificationsUrl build() {
            NotificationsUrl url = null;
            // setMethod must be called before build, because the switch below picks the server
            // method name from mMethod.
            Validate.notNull(mMethod, "method");
            switch (mMethod) {
                case GET_NOTIFICATIONS:
                    url = new NotificationsUrl("getNotifications");
                    break;
                case GET_NOTIFICATION_HEADERS:
                    url = new NotificationsUrl("getNotificationsHeaders");
                    break;
                case GET_NOTIFICATIONS_AMOUNT:
                    url = new NotificationsUrl("getNotificationsAmount");
                    break;
            }
            // The read state maps to the lower-case values all, read and unread; if mType is null,
            // the type parameter is left out.
            Validate.notNull(mType, "type");
            if (mType != null) {
                switch (mType) {
                    case ALL:
                        url.put("type", "all");
                        break;
                    case READ:
                        url.put("type", "read");
                        break;
                    case UNREAD:
                        url.put("type", "unread");
                        break;
                }
            }
            return url;
        }
    }

    public NotificationsUrl(String method) {
        // The module is fixed, so URLs differ only in their method name and parameters.
        super(MODULE);
        setMethod(method);
    }

    public static NotificationsUrl forMarkAsRead(int id, String hash) {
        NotificationsUrl url = new NotificationsUrl("markNotificationAsRead");
        // The id and the hash go out as request parameters named idNotification and
        // notificationHash.
        url.put("idNotification", id);
        url.put("notificationHash", hash);
        return url;
    }

    public static NotificationsUrl forMarkNoVehicle() {
        return new NotificationsUrl("noVehicle");
    }

    /**
     * For send verify email notifications url.
     *
     * @return the notifications url
     */
    public static NotificationsUrl forSendVerifyEmail() {
        return new NotificationsUrl("sendVerifyEmail");
    }
}
