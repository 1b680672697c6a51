/*
 * Gson model of a full notification: the header fields plus component, type, title and action
 * links, with JSON keys mapped through @SerializedName.
 */
package eu.quatavan.rest.model.notification;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Notification extends NotificationHeader
{
    @SerializedName("component")
    public String textComponent;

    @SerializedName("typeId")
    public String textType;

    public String title;

    @SerializedName("links")
    public List<NotificationLink> links;

    /**
     * Link types are read from lower-camel JSON strings; a string that matches no constant leaves
     * the field null under Gson's enum handling.
     */
    public static enum NotificationLinkType
    {
        @SerializedName("close")
        CLOSE,
        @SerializedName("redirect")
        REDIRECT,
        @SerializedName("extend")
        EXTEND,
        @SerializedName("condition")
        CONDITION,
        @SerializedName("conditionVerEmail")
        CONDITION_VER_EMAIL,
        @SerializedName("conditionNoVehicle")
        CONDITION_NO_VEHICLE
    }

    public static class NotificationLink
    {
        public static enum Type
        {
            PRIMARY,
            SECONDARY
        }

        public String text;
        public NotificationLinkType type;
        public String url;
    }

}
