package eu.quatavan.mqtt.api;

import com.google.gson.annotations.SerializedName;

/**
 * The "notification" object of a notification push: texts and flags of the system notification
 * that MqttNotificationPush builds.
 */
public class Notification {

    @SerializedName("id")
    public int id;

    @SerializedName("title")
    public String title;

    @SerializedName("text")
    public String text;

    @SerializedName("subText")
    public String subText;

    @SerializedName("vibrate")
    public boolean vibrate;

    @SerializedName("ongoing")
    public boolean ongoing;

    public Notification(int id, String title, String text) {
        this.id = id;
        this.title = title;
        this.text = text;
    }
}
