/*
 * Lists the notification kinds the app knows and turns the text names sent by the server into
 * constants, ignoring case. Each constant may hold a component class, which parseComponent uses to
 * read extra JSON with Gson. The nested component classes hold route-extend and reservation data.
 */
package eu.quatavan.model.notifications;

import com.google.api.client.util.Key;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public enum NotificationType
{
    // CONDITIONS
    PROFILE_PICTURE_ACCEPTED(null),
    PROFILE_PICTURE_REJECTED(null),

    ADD_PHOTO(null),

    VERIFY_PHONE(null),

    VERIFY_EMAIL(null),

    ADD_VEHICLE(null),

    FILL_PROFILE(null)
    ;


    // PRIVATE FIELDS
    private Class<? extends NotificationComponent> mComponentClazz;

    // CTOR
    NotificationType(Class<? extends NotificationComponent> componentClazz)
    {
        mComponentClazz = componentClazz;
    }


    public NotificationComponent parseComponent(String json)
    {
        // Returns null when the constant has no component class or Gson throws a
        // JsonParseException, so callers must handle null.
        if (mComponentClazz != null) {
            try {
                return new Gson().fromJson(json, mComponentClazz);
            } catch (JsonParseException ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    public static NotificationType fromString(String text)
    {
        if (text != null) {
            // Linear scan over values(). For example, "verify_phone" matches VERIFY_PHONE, while
            // null or unknown text gives null.
            for (NotificationType value : NotificationType.values()) {
                if (text.equalsIgnoreCase(value.name())) {
                    return value;
                }
            }
        }
        return null;
    }

    public static boolean isValid(String text)
    {
        return fromString(text) != null;
    }

    // Components
    public static class NotificationComponent
    {
    }

    public static class RouteExtendComponent extends NotificationComponent
    {
        @Key
        public int idRoute;

        @Key
        public int extendDaysNo;

        @Key
        public String key1;

        @Key
        public String key2;
    }

    public static class ReservationComponent extends NotificationComponent
    {
        @Key
        public int idReservation;

        @Key
        public String hash;
    }
}
