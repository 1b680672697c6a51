/*
 * Base for pushes that end in a system notification. handle first runs MqttPush's
 * confirm-and-expiry check, then asks shouldServiceSendNotification, builds the notification from
 * the payload's title and text, and posts it with the content intent from
 * constructNotificationIntent. Subclasses change the tap target, id, builder or send condition by
 * overriding these hooks. NotificationID is one process-wide counter shared by notification ids
 * and PendingIntent request codes.
 */
package eu.quatavan.mqtt.api;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.R;
import eu.quatavan.SplashActivity;
import eu.quatavan.util.SystemUtils;

import java.util.concurrent.atomic.AtomicInteger;

@Topic(
        value = "{prefix_placeholder}/([a-f0-9]{32})/notification",
        alwaysNotify = true
)
public class MqttNotificationPush extends MqttPush {

    private static final String TAG = MqttNotificationPush.class.getName();

    @SerializedName("notification")
    public Notification notification;

    @Override
    public boolean handle(Context context) {
        // A push the base handler stopped (expired or unconfirmed) posts nothing; the result is
        // true only when a notification was actually posted.
        return !super.handle(context) && sendNotificationIfNeeded(context);
    }

    private boolean sendNotificationIfNeeded(Context context) {
        if (this.shouldServiceSendNotification(context)) {
            Log.d(TAG, "Creating notification.");
            return this.sendNotification(context);
        } else {
            return false;
        }
    }

    public boolean shouldServiceSendNotification(Context context) {
        // When alwaysNotify is false, notify only if the screen is off
        // or the app is not in the foreground.
        return this.alwaysNotify()
                || !SystemUtils.isScreenOn(context)
                || !SystemUtils.getAppStatus(context).isForeground();
    }

    public boolean sendNotification(Context context) {
        // constructNotificationIntent runs before getNotificationId, so a request code peeked with
        // nextId(false) while building equals the id this notify call then takes.
        final NotificationCompat.Builder builder =
                this.getNotificationBuilder(
                        context,
                        this.constructNotificationIntent(context)
                );

        if (builder != null) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // With a null tag, notifications differ only by id, and posting again under an
            // existing id replaces that notification.
            notificationManager.notify(
                    getNotificationTag(),
                    getNotificationId(),
                    builder.build()
            );
            return true;
        } else {
            return false;
        }
    }

    protected NotificationCompat.Builder getNotificationBuilder(Context context, PendingIntent pendingIntent) {
        // notification must be non-null; if title or text is empty, no builder is made and
        // sendNotification returns false without posting.
        if (!TextUtils.isEmpty(this.notification.title) && !TextUtils.isEmpty(this.notification.text)) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel")
                    .setSmallIcon(R.drawable.ic_oto_launcher)
                    .setColor(context.getResources().getColor(R.color.accent))
                    .setAutoCancel(true)
                    .setContentTitle(this.notification.title)
                    .setContentText(this.notification.text)
                    .setTicker(this.notification.text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(this.notification.text))
                    .setWhen(System.currentTimeMillis())
                    .setLights(Color.BLUE, 500, 500)
                    .setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.notification_sound_1))
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE);

            if (!TextUtils.isEmpty(this.notification.subText)) {
                builder.setSubText(this.notification.subText);
            }

            if (this.notification.vibrate) {
                // Android vibration pattern: wait 100 ms, then vibrate for 200 ms.
                builder.setVibrate(new long[]{100, 200});
            }

            if (this.notification.ongoing) {
                // ongoing means that the user cannot swipe clear it
                builder.setOngoing(true);
            }

            builder.setContentIntent(pendingIntent);
            return builder;
        }
        return null;
    }

    protected int getNotificationId() {
        return NotificationID.nextId();
    }

    protected String getNotificationTag() {
        return null;
    }

    protected PendingIntent constructNotificationIntent(Context context) {
        Intent intent;
        intent = new Intent(context, SplashActivity.class);

        intent.setAction("android.intent.action.MAIN");
        // Request code 0 and an identical intent mean every notification using this default shares
        // one PendingIntent.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    public static PendingIntent wrapWithStack(Context context, Class<? extends Activity> activityClass, Intent activityIntent) {
        // Prepare intent which is triggered if the notification is tapped:
        // -> this builds a back stack from the activity's declared parents.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(activityClass);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(activityIntent);
        // The peeked next id serves as request code, so PendingIntents of different notifications
        // that differ only in extras stay apart; otherwise FLAG_UPDATE_CURRENT would overwrite the
        // earlier one's extras. Peeking does not advance the counter.
        return stackBuilder.getPendingIntent(
                NotificationID.nextId(false), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static class NotificationID {

        /**
         * The int cast applies before %, so the start lies in -9999..9999; e.g. a cast value of
         * 1234567 starts the counter at 4567, and the first nextId() returns 4568.
         */
        private final static AtomicInteger counter = new AtomicInteger((int) System.currentTimeMillis() % 10000);

        public static int nextId() {
            return nextId(true);
        }

        /**
         * dispatch=true consumes and returns the next id; false only reports what the next
         * consuming call will return, e.g. a counter of 41 gives 42 in both cases.
         */
        public static int nextId(boolean dispatch) {
            return dispatch ? counter.incrementAndGet() : counter.get() + 1;
        }
    }
}
