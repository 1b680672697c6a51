/*
 * Handles the accept and decline actions sent from reservation notifications. Each action first
 * replaces the notification with a progress message, then asks ReservationManager to accept or
 * decline the reservation. On success the notification is removed; on failure it is replaced by
 * one showing the error message. Every update goes through switchNotification under the same
 * notification id, so each one replaces the previous one, and tapping any of them opens
 * ReservationDetailsActivity for that reservation.
 */
package eu.quatavan.model.reservation;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import eu.quatavan.R;
import eu.quatavan.ReservationDetailsActivity;
import eu.quatavan.base.Base;
import eu.quatavan.model.ride.RideDetailsReservationFragment;
import eu.quatavan.mqtt.api.MqttNotificationPush;

public class ReservationActionReceiver extends BroadcastReceiver {
    private static final String TAG = ReservationActionReceiver.class.getName();
    public static final String ACCEPT_ACTION = "eu.quatavan.RESERVATION_ACCEPT_ACTION";
    public static final String DECLINE_ACTION = "eu.quatavan.RESERVATION_DECLINE_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + intent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The action must be non-null; any action other than the two constants falls to the
        // default branch and is ignored.
        switch (intent.getAction()) {
            case ReservationActionReceiver.ACCEPT_ACTION:
            case ReservationActionReceiver.DECLINE_ACTION:
                // Missing extras default to 0, so an intent without them acts on notification id 0
                // and reservation id 0.
                int notificationId = intent.getIntExtra(Base.KEY_NOTIFICATION_ID, 0);
                int reservationId = intent.getIntExtra(Base.KEY_RESERVATION_ID, 0);
                String title = intent.getStringExtra(Base.KEY_NOTIFICATION_TITLE);
                // Built once and shared by the progress, success and error paths, so every version
                // of the notification opens the same reservation.
                Intent openApp = new Intent(context, ReservationDetailsActivity.class)
                        .putExtra(RideDetailsReservationFragment.KEY_RESERVATION_ID, reservationId);
                if (intent.getAction().equals(ReservationActionReceiver.ACCEPT_ACTION)) {
                    // Posting under the incoming notificationId replaces the notification the user
                    // acted on instead of adding a second one.
                    switchNotification(context, notificationId, openApp, title,
                            context.getString(R.string._accepting_reservation___));
                    // The callback's first argument is unused. A null error means success, so the
                    // notification is cancelled; otherwise the error title and message overwrite
                    // the progress text.
                    ReservationManager.getInstance().accept(reservationId, (oto, err) -> {
                        if (err == null) {
                            notificationManager.cancel(notificationId);
                        } else {
                            switchNotification(context, notificationId, openApp, context.getString(R.string._an_error_occurred), err.getMessage());
                        }
                    });
                }
                // This is a separate check rather than an else, but the two action strings differ,
                // so only one branch runs per intent.
                if (intent.getAction().equals(ReservationActionReceiver.DECLINE_ACTION)) {
                    switchNotification(context, notificationId, openApp, title,
                            context.getString(R.string._declining_reservation___));
                    ReservationManager.getInstance().decline(reservationId, (oto, err) -> {
                        if (err == null) {
                            notificationManager.cancel(notificationId);
                        } else {
                            switchNotification(context, notificationId, openApp, context.getString(R.string._an_error_occurred), err.getMessage());
                        }
                    });
                }
                break;
            default:
                // ignore
        }
    }

    private void switchNotification(Context context, int notificationId, Intent intent, String title, String text) {
        PendingIntent action = MqttNotificationPush.wrapWithStack(context, ReservationDetailsActivity.class, intent);
        Notification notificationResult = confirmationBuilder(context, title, text)
                .setContentIntent(action)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying with an id that is already showing updates that notification in place.
        notificationManager.notify(notificationId, notificationResult);
    }

    private NotificationCompat.Builder confirmationBuilder(Context context, String title, String text) {
        // Auto-cancel dismisses the notification when tapped, and setWhen(0L) gives it a fixed
        // zero timestamp.
        return new NotificationCompat.Builder(context, "channel")
                .setSmallIcon(R.drawable.ic_oto_launcher)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setWhen(0L);
    }
}
