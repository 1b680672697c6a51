package eu.quatavan.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;

import eu.quatavan.CloseActivity;
import eu.quatavan.R;

/**
 * Helpers for checking network connectivity and telephony state.
 */
public class OtoConnection extends ContextWrapper {

    private final static String TAG = OtoConnection.class.getName();

    public OtoConnection(Context contex) {
        super(contex);
    }

    /**
     * Check if device has any Internet connection
     */
    public boolean isInternetConnection() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null when there is no active network. "Connecting" also counts as connected, so true
        // does not guarantee working traffic yet.
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        boolean isConn = false;
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            isConn = true;
        }
        Log.d(TAG, "isInternetConnection: " + isConn);
        return isConn;
    }

    /**
     * Check if device has any kind of phone connection
     */
    public boolean isTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        // Any other phone type, such as none or SIP, yields false.
        boolean isGSM = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
        boolean isCDMA = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
        return isGSM || isCDMA;
    }

    /**
     * Check if Internet is available on the device. If it is, run the given callback
     * (when not null). Otherwise show a dialog offering to retry or close the app.
     */
    public void checkInternetConnection(OnSuccessfulConnection onSuccessfulConnection) {
        // The callback runs only if the check passes at this moment. Otherwise it waits until a
        // retry from the dialog succeeds, and each failed retry shows the dialog again.
        if (!isInternetConnection()) {
            showNoConnectionDialog(onSuccessfulConnection);
        } else if (onSuccessfulConnection != null) {
            onSuccessfulConnection.onConnected();
        }
    }

    /**
     * Show a dialog letting the user either exit the app or check the connection again.
     */
    public void showNoConnectionDialog(OnSuccessfulConnection onSuccessfulConnection) {
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The wrapped context must be able to show a dialog window, typically an Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setTitle(R.string.no_internet_connection_dialog_title)
                .setView(inflater.inflate(R.layout.dialog__no_internet_connection, null, false))
                .setNegativeButton(R.string.btn_close, (dialog, which) -> {
                    dialog.dismiss();
                    CloseActivity.exit(this);
                })
                .setPositiveButton(R.string.btn_try_again, (dialog, which) -> {
                    dialog.dismiss();
                    checkInternetConnection(onSuccessfulConnection);
                });
        builder.show();
    }

    /**
     * Returns null when the number is unavailable or shorter than 12 chars, or when reading it
     * throws, for example without phone permission. The first 3 chars form the area code; both
     * parts are stripped to digits. For example, "+48123456789" gives "48" and "123456789".
     */
    public Pair<String, String> getPhoneFromSim() {
        try {
            TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            String phone = tMgr.getLine1Number();

            if (phone != null && phone.length() >= 12) {

                String areaCode = phone.substring(0, 3).replaceAll("[^0-9]", "");
                String phoneNum = phone.substring(3).replaceAll("[^0-9]", "");

                return new Pair<>(areaCode, phoneNum);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error fetching phone number from simcard", ex);
        }
        return null;
    }

    public interface OnSuccessfulConnection {
        void onConnected();
    }
}
