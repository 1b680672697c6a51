/*
 * Handles a received rating push; its notification opens RatingListActivity with no extras, above
 * that activity's parent back stack.
 */
package eu.quatavan.mqtt.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import eu.quatavan.RatingListActivity;

@Topic("{prefix_placeholder}/([a-f0-9]{32})/notification/rating/received")
public class MqttRatingReceivedPush extends MqttNotificationPush {

    @Override
    protected PendingIntent constructNotificationIntent(Context context) {
        Intent ratingReceivedIntent = new Intent(context, RatingListActivity.class);
        return wrapWithStack(context, RatingListActivity.class, ratingReceivedIntent);
    }

}
