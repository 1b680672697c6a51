package eu.quatavan.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import eu.quatavan.lib.rule.ValidationRules;
import eu.quatavan.model.session.OtoSession;

import java.util.regex.Pattern;

/**
 * Receives android.provider.Telephony.SMS_RECEIVED (declared in the manifest, needs
 * RECEIVE_SMS). Each incoming message that carries a verification code, five digits as
 * ValidationRules.PHONE_CODE_REGEX, is handed to OtoSession, which passes it on to the
 * SmsReceivedCallbacks registered there, e.g. PhoneVerifyFragment.
 */
public class SmsReceiver extends BroadcastReceiver {

    private static final String TAG = SmsReceiver.class.getSimpleName();

    private static final Pattern CODE_PATTERN = Pattern.compile(ValidationRules.PHONE_CODE_REGEX);

    public interface SmsReceivedCallback {
        void onSmsReceived(SmsMessage sms);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }

        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            String body = sms.getDisplayMessageBody();
            if (body != null && CODE_PATTERN.matcher(body).find()) {
                Log.d(TAG, "onReceive: code message from " + sms.getDisplayOriginatingAddress());
                OtoSession.getInstance().onSmsReceived(sms);
            }
        }
    }
}
