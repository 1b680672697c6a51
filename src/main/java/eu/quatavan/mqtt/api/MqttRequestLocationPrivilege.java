/*
 * A notification push that asks the user to grant location access. It can be built locally from
 * string resources, and notifyIfNeeded posts it directly when location permission or device
 * location settings are off. When handled as a received push and no notification was posted, it
 * instead reports UserPositionPrivilege.ACCEPTED for the current user to the server.
 */
package eu.quatavan.mqtt.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import eu.quatavan.R;
import eu.quatavan.RequestLocationPrivilegeActivity;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.rest.model.user.UserApi;
import eu.quatavan.rest.model.user.UserPositionPrivilege;
import eu.quatavan.util.SystemUtils;

import org.acra.ACRA;

import retrofit.RetrofitError;

@Topic(
        value = "{prefix_placeholder}/([a-f0-9]{32})/user/request-position-privilege",
        alwaysNotify = true
)
public class MqttRequestLocationPrivilege extends MqttNotificationPush {

    /**
     * A fixed id, so each new post replaces the earlier privilege notification instead of
     * stacking.
     */
    private final static int NOTIFICATION_ID = 7565432;

    public Integer idUserTo;

    @Override
    protected PendingIntent constructNotificationIntent(Context context) {
        return wrapWithStack(context, RequestLocationPrivilegeActivity.class, new Intent(context, RequestLocationPrivilegeActivity.class));
    }

    /**
     * Creates the push with the localized permission notification texts.
     */
    public MqttRequestLocationPrivilege(Context context) {
        this(context.getString(R.string._permission_needed), context.getString(R.string._allow_passengers_to_see_your_location));
    }

    public MqttRequestLocationPrivilege(String requestText, String ignoreText) {
        // Id 0 needs no confirmation, and the push expires ten seconds after creation.
        this.push = new Push(0, false, new SqlDateTime(System.currentTimeMillis() + 10000));
        this.notification = new Notification(0, requestText, ignoreText);
    }

    @Override
    public boolean handle(Context context) {
        // super.handle is true only when the notification was posted; in every other case,
        // including an expired push, the server call below runs.
        if (!super.handle(context)) {
            OtoPreferences.User user = OtoPreferences.getInstance().getUser();

            try {
                // True when the server returns any response; a RetrofitError is reported silently
                // and yields false.
                return UserApi.positionPrivilege(user.idUser, UserPositionPrivilege.ACCEPTED, null) != null;
            } catch (RetrofitError retrofitError) {
                ACRA.getErrorReporter().handleSilentException(retrofitError);
                return false;
            }

        } else {
            return false;
        }
    }

    @Override
    public boolean shouldServiceSendNotification(Context context) {

        boolean locationPermissions = SystemUtils.hasLocationPermissions(context);
        boolean locationSettings = SystemUtils.checkLocationSettingsOn(context);

        // notify if location permission or location settings are missing.
        return !locationPermissions || !locationSettings;
    }

    /**
     * Bypasses handle, so there is no expiry or confirmation check; it returns true once a post
     * was attempted, even if no builder was made.
     */
    public static boolean notifyIfNeeded(Context context) {
        MqttRequestLocationPrivilege task = new MqttRequestLocationPrivilege(context);
        if (task.shouldServiceSendNotification(context)) {
            task.sendNotification(context);
            return true;
        } else {
            return false;
        }
    }

    protected int getNotificationId() {
        return MqttRequestLocationPrivilege.NOTIFICATION_ID;
    }
}
