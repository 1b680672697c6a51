/*
 * On a server request for the device position, starts FusedLocationService with the current user's
 * id, the topic to publish to and an absolute stop time in epoch milliseconds.
 */
package eu.quatavan.mqtt.api;

import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.lib.gms.FusedLocationService;
import eu.quatavan.model.session.OtoPreferences;

@Topic("{prefix_placeholder}/([a-f0-9]{32})/user/request-position")
public class MqttRequestLocation extends MqttPush {

    @SerializedName("publishTopic")
    public String publishTopic;

    @SerializedName("runForSecs")
    public int runForSecs;

    @Override
    public boolean handle(Context context) {
        if (!super.handle(context)) {

            long uptime = System.currentTimeMillis();

            // The default run time is five minutes from now.
            uptime += 5 * 60 * 1000;

            if (runForSecs > 0) {
                // A positive runForSecs replaces the default, e.g. 120 gives now + 120000 ms; the
                // long literal keeps the product from overflowing int.
                uptime = System.currentTimeMillis() + runForSecs * 1000L;
            }

            Intent searchLocationService = new Intent(context, FusedLocationService.class);
            searchLocationService.putExtra(FusedLocationService.USER_ID, OtoPreferences.getInstance().getUser().idUser);
            searchLocationService.putExtra(FusedLocationService.EXPIRE_TIME, uptime);
            searchLocationService.putExtra(FusedLocationService.PUBLISH_TOPIC, this.publishTopic);

            context.startService(searchLocationService);
        }

        // True is returned in every case, even when the base check stopped the push.
        return true;
    }

}
