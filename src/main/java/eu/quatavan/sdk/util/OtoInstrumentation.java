/*
 * Static helpers that read the device account's email and the phone number through Android system
 * services, and report the state of external storage. Both lookups log any exception and return
 * null instead of throwing.
 */
package eu.quatavan.sdk.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import eu.quatavan.sdk.model.SdkPhoneNumber;

import java.util.Locale;

public final class OtoInstrumentation {

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Keeps the last account name that matches the email pattern, but stops at the first matching
     * account of type "com.google". Returns null if no account matches or the lookup fails.
     */
    public static String getEmailFromPreferences(Context context) {
        try {
            AccountManager manager = AccountManager.get(context);
            Account[] accounts = manager.getAccounts();
            String possibleEmail = null;

            for (Account account : accounts) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    possibleEmail = account.name;
                    if (account.type.equalsIgnoreCase("com.google")) {
                        break;
                    }
                }
            }

            return possibleEmail;
        } catch (Exception e) {
            Log.e("OtodojazdSDK", "Error with getting email from prefernces.", e);
        }
        return null;
    }

    public static SdkPhoneNumber getPhoneFromPreferences(Context context) {
        SdkPhoneNumber phoneNumber;
        try {
            TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The country code is upper-cased with a fixed locale, so the result does not depend
            // on the device language. Any exception, including a SecurityException, yields null.
            phoneNumber = new SdkPhoneNumber(tMgr.getLine1Number(), tMgr.getNetworkCountryIso().toUpperCase(Locale.UK));
        } catch (Exception e) {
            Log.e("OtodojazdSDK", "Error with getting phone number from preferences.", e);
            phoneNumber = null;
        }
        return phoneNumber;
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }
}
