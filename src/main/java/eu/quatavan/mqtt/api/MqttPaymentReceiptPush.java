/*
 * Handles a reservation receipt push. Its notification opens PaymentReceiptActivity for
 * idReservation, carries the payload's "key" value as the rating hash, and has the parent back
 * stack built by wrapWithStack.
 */
package eu.quatavan.mqtt.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.PaymentReceiptActivity;
import eu.quatavan.model.payment.PaymentReceiptFragment;

@Topic(value = "{prefix_placeholder}/([a-f0-9]{32})/notification/reservation/receipt",
        alwaysNotify = true)
public class MqttPaymentReceiptPush extends MqttNotificationPush {

    /**
     * Stored as ratingHash, although the JSON name is "key".
     */
    @SerializedName("key")
    public String ratingHash;

    @SerializedName("idReservation")
    public int idReservation;

    @Override
    protected PendingIntent constructNotificationIntent(Context context) {
        Intent intent = new Intent(context, PaymentReceiptActivity.class);
        intent.putExtra(PaymentReceiptFragment.KEY_RESERVATION_ID, this.idReservation);
        intent.putExtra(PaymentReceiptFragment.KEY_RATING_HASH, this.ratingHash);
        return wrapWithStack(context, PaymentReceiptActivity.class, intent);
    }

}
