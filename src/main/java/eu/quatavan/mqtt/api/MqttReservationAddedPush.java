/*
 * Handles a new reservation push. A notification is posted only while
 * reservation.canByAcceptedBy(null) holds. It then carries Decline and Accept buttons that
 * broadcast to ReservationActionReceiver with the reservation id, the notification title and the
 * id the notification is posted under. Tapping the body opens ReservationDetailsActivity for the
 * reservation.
 */
package eu.quatavan.mqtt.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import eu.quatavan.R;
import eu.quatavan.ReservationDetailsActivity;
import eu.quatavan.base.Base;
import eu.quatavan.model.reservation.ReservationActionReceiver;
import eu.quatavan.model.ride.RideDetailsReservationFragment;
import eu.quatavan.rest.model.reservation.ReservationDetails;

@Topic("{prefix_placeholder}/([a-f0-9]{32})/notification/reservation/new-added")
public class MqttReservationAddedPush extends MqttNotificationPush {

    public ReservationDetails reservation;

    private boolean isAcceptance() {
        return this.reservation.canByAcceptedBy(null);
    }

    @Override
    public boolean shouldServiceSendNotification(Context context) {
        // Replaces the base screen and foreground rule: without an acceptable reservation nothing
        // is posted, whatever alwaysNotify says.
        return isAcceptance();
    }

    @Override
    protected PendingIntent constructNotificationIntent(Context context) {
        Intent intent = new Intent(context, ReservationDetailsActivity.class);
        intent.putExtra(RideDetailsReservationFragment.KEY_RESERVATION_ID, this.reservation.idReservation);
        return wrapWithStack(context, ReservationDetailsActivity.class, intent);
    }

    @Override
    protected NotificationCompat.Builder getNotificationBuilder(Context context, PendingIntent pendingIntent) {
        NotificationCompat.Builder builder = super.getNotificationBuilder(context, pendingIntent);

        // Add action buttons if the reservation can be accepted
        if (builder != null && isAcceptance()) {
            builder.addAction(getDeclineAction(context));
            builder.addAction(getAcceptAction(context));
        }

        return builder;
    }

    private NotificationCompat.Action getAcceptAction(Context context) {

        String title = context.getString(R.string.accept);

        Intent intent = new Intent(context, ReservationActionReceiver.class);
        intent.setAction("eu.quatavan.RESERVATION_ACCEPT_ACTION");
        intent.putExtra(Base.KEY_RESERVATION_ID, reservation.idReservation);
        // Peeks the id that sendNotification's getNotificationId takes right after building, e.g.
        // a counter of 41 gives 42 both here and in notify, so the receiver gets the posted
        // notification's id.
        intent.putExtra(Base.KEY_NOTIFICATION_ID, NotificationID.nextId(false));
        intent.putExtra(Base.KEY_NOTIFICATION_TITLE, notification.title);
        // Accept and decline share this request code but differ in action, so they stay separate
        // PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        PendingIntent accept = PendingIntent.getBroadcast(context, NotificationID.nextId(false), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action(R.drawable.ic_check_24dp, title, accept);
    }

    private NotificationCompat.Action getDeclineAction(Context context) {

        String title = context.getString(R.string.decline);

        Intent intent = new Intent(context, ReservationActionReceiver.class);
        intent.setAction("eu.quatavan.RESERVATION_DECLINE_ACTION");
        intent.putExtra(Base.KEY_RESERVATION_ID, reservation.idReservation);
        // Same peeked id as in the accept action.
        intent.putExtra(Base.KEY_NOTIFICATION_ID, NotificationID.nextId(false));
        intent.putExtra(Base.KEY_NOTIFICATION_TITLE, notification.title);
        PendingIntent decline = PendingIntent.getBroadcast(context, NotificationID.nextId(false), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action(R.drawable.ic_clear_24dp, title, decline);
    }
}
