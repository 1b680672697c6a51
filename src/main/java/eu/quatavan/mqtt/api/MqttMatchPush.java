/*
 * Handles pushes for one or several new ride matches. The push is marked alwaysNotify, and its
 * notification opens RideActivity for idRoute with the activity's parent stack beneath it; hash is
 * read from the payload but not used here.
 */
package eu.quatavan.mqtt.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import eu.quatavan.RideActivity;
import eu.quatavan.base.Base;

@Topic(
    any = {

        "{prefix_placeholder}/([a-f0-9]{32})/notification/suggestion/new-match",

        "{prefix_placeholder}/([a-f0-9]{32})/notification/suggestion/new-matches"

    },
    alwaysNotify = true
)
public class MqttMatchPush extends MqttNotificationPush {

    public String hash;

    public int idRoute;

    @Override
    protected PendingIntent constructNotificationIntent(Context context) {
        // build the intent opening the ride
        Intent notificationIntent = new Intent(context, RideActivity.class);
        notificationIntent.putExtra(Base.KEY_ROUTE_ID, idRoute);
        return wrapWithStack(context, RideActivity.class, notificationIntent);
    }
}
