/*
 * Maps each notification kind to an optional payload class and the icon used to show it. The
 * server sends a type name, which fromString or isValid resolves case-insensitively to a constant.
 * parseComponent then uses Gson to turn the notification's JSON content into that constant's
 * NotificationComponent subclass. Constants without a payload class always yield null from
 * parseComponent.
 */
package eu.quatavan.model.notification;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.OtoIcons;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import eu.quatavan.rest.model.common.Role;

public enum NotificationType {
    /* type,  content, icon */
    COMMENT_TO_EXPOSE(RatingComponent.class, OtoIcons.oto_comments),
    /**
     * A null payload class means this kind carries no structured content, so parseComponent
     * returns null for it whatever the content string holds.
     */
    COMMENT_SET(null, OtoIcons.oto_comments),
    PICTURE_ACCEPTED(null, OtoIcons.oto_camera),
    PICTURE_DECLINED(null, OtoIcons.oto_camera),
    PROFILE_PICTURE_ACCEPTED(null, OtoIcons.oto_camera),
    PROFILE_PICTURE_REJECTED(null, OtoIcons.oto_camera),
    RESERVATION_SET_WAITING_V2_DRIVER_ENTIRE(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_SET_WAITING_V2_DRIVER_SEGMENT(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_SET_WAITING_V2_PASSENGER_ENTIRE(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_SET_WAITING_V2_PASSENGER_SEGMENT(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_SET_ACCEPTED_V2_DRIVER_ENTIRE(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_SET_ACCEPTED_V2_DRIVER_SEGMENT(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_SET_ACCEPTED_V2_PASSENGER_ENTIRE(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_SET_ACCEPTED_V2_PASSENGER_SEGMENT(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_ACCEPTED_V2_DRIVER_ENTIRE(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_ACCEPTED_V2_DRIVER_SEGMENT(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_ACCEPTED_V2_PASSENGER_ENTIRE(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_ACCEPTED_V2_PASSENGER_SEGMENT(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_DECLINED_V2_DRIVER_ENTIRE(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_DECLINED_V2_DRIVER_SEGMENT(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_DECLINED_V2_PASSENGER_ENTIRE(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_DECLINED_V2_PASSENGER_SEGMENT(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_CANCELLED_V2_DRIVER_ENTIRE(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_CANCELLED_V2_DRIVER_SEGMENT(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_CANCELLED_V2_PASSENGER_ENTIRE(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_CANCELLED_V2_PASSENGER_SEGMENT(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_CANCELLED_V2_SYSTEM_ENTIRE_DRIVER(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_CANCELLED_V2_SYSTEM_ENTIRE_PASSENGER(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_CANCELLED_V2_SYSTEM_SEGMENT_DRIVER(ReservationComponent.class, OtoIcons.oto_seat),
    RESERVATION_CANCELLED_V2_SYSTEM_SEGMENT_PASSENGER(ReservationComponent.class, OtoIcons.oto_seat),
    ADD_PHOTO(null, OtoIcons.oto_camera),
    VERIFY_PHONE(null, OtoIcons.oto_phone),
    VERIFY_EMAIL(null, FontAwesomeIcons.fa_at),
    ADD_VEHICLE(null, OtoIcons.oto_car_add),
    FILL_PROFILE(null, OtoIcons.oto_person);

    /**
     * Target class for Gson deserialization of the content; null for kinds with no payload.
     */
    private Class<? extends NotificationComponent> mComponentClazz;
    private Icon mIcon;

    NotificationType(Class<? extends NotificationComponent> componentClazz, Icon icon) {
        mComponentClazz = componentClazz;
        mIcon = icon;
    }

    public Icon getIcon() {
        return mIcon;
    }

    /**
     * Builds a new Gson per call and maps JSON fields onto the payload class by field name.
     * Malformed JSON is swallowed and reported as null, so callers cannot tell a parse failure
     * from a kind that has no payload.
     */
    public NotificationComponent parseComponent(String content) {
        if (mComponentClazz != null) {
            try {
                return new Gson().fromJson(content, mComponentClazz);
            } catch (JsonParseException ex) { }
        }
        return null;
    }

    /**
     * Linear scan over all constants comparing names without case, so "comment_set" resolves to
     * COMMENT_SET. A null or unknown text gives null rather than the IllegalArgumentException that
     * valueOf would throw.
     */
    public static NotificationType fromString(String text) {
        if (text != null) {
            for (NotificationType type : NotificationType.values()) {
                if (text.equalsIgnoreCase(type.name())) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * True only when fromString finds a matching constant, so null and unknown names are invalid.
     */
    public static boolean isValid(String text) {
        return NotificationType.fromString(text) != null;
    }

    /**
     * Common supertype so parseComponent can return any payload kind; callers downcast to the
     * subclass named by the constant.
     */
    public static class NotificationComponent {
    }

    /**
     * Payload of reservation notifications; userType is filled by Gson from the JSON role value.
     */
    public static class ReservationComponent extends NotificationComponent {
        public int idReservation;
        public Role userType;
    }

    /**
     * Payload of COMMENT_TO_EXPOSE, naming the reservation being rated and a string key.
     */
    public static class RatingComponent extends NotificationComponent {
        public int idReservation;
        public String key;
    }
}
