/*
 * Gson model of a notification summary; with no @SerializedName, each field name is its JSON key,
 * and Notification extends it.
 */
package eu.quatavan.rest.model.notification;

import eu.quatavan.rest.gson.TimestampDate;

public class NotificationHeader
{
    public int id;
    public String url;
    public TimestampDate time;
    public String timeString;
    public String hash;
    public int priority;
    public String userRelatedPhoto;
    public String icon;
    public String content;
    public boolean unread;
    public boolean additional;
}
