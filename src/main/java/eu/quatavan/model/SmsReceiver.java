package eu.quatavan.model;

/**
 * The older name of the app's SMS receiver (lib.SmsReceiver, declared in the manifest): OtoSession
 * hands each code message it receives to the callbacks added there.
 */
public class SmsReceiver extends eu.quatavan.lib.SmsReceiver {

    public interface OnSmsReceivedCallback extends eu.quatavan.lib.SmsReceiver.SmsReceivedCallback {
    }
}
