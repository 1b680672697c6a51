/*
 * Handles a push asking the user to rate a reservation. Its notification opens RatingGiveActivity
 * with idReservation and the payload's "key" value as hash, on top of the parent back stack. The
 * topic carries two 32-character hex segments after the prefix.
 */
package eu.quatavan.mqtt.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.RatingGiveActivity;
import eu.quatavan.model.rating.RatingGiveFragment;

@Topic("{prefix_placeholder}/([a-f0-9]{32})/([a-f0-9]{32})/notification/rating/to-give")
public class MqttRatingToGivePush extends MqttNotificationPush {

    @SerializedName("key")
    public String hash;

    @SerializedName("idReservation")
    public int idReservation;

    @Override
    protected PendingIntent constructNotificationIntent(Context context) {
        Intent notificationIntent = new Intent(context, RatingGiveActivity.class);
        notificationIntent.putExtra(RatingGiveFragment.KEY_RESERVATION_ID, this.idReservation);
        notificationIntent.putExtra(RatingGiveFragment.KEY_HASH, hash);
        return wrapWithStack(context, RatingGiveActivity.class, notificationIntent);
    }

}
