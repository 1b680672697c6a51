package eu.quatavan.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * Receives com.android.vending.INSTALL_REFERRER (declared in the manifest), sent once after an
 * install from a store link. Its "referrer" extra is a query string; its "carnet" parameter, e.g.
 * referrer "utm_source=web&carnet=acme", is kept in the default shared preferences under
 * KEY_CARNET_REFERRER, where LoginModeFragment picks it up to preselect that carnet.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = InstallReferrerReceiver.class.getSimpleName();

    public static final String KEY_CARNET_REFERRER = InstallReferrerReceiver.class.getName() + ".KEY_CARNET_REFERRER";

    private static final String EXTRA_REFERRER = "referrer";
    private static final String PARAM_CARNET = "carnet";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra(EXTRA_REFERRER);
        Log.d(TAG, "onReceive: referrer=" + referrer);
        if (TextUtils.isEmpty(referrer)) {
            return;
        }

        String carnetRef = Uri.parse("?" + referrer).getQueryParameter(PARAM_CARNET);
        if (!TextUtils.isEmpty(carnetRef)) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString(KEY_CARNET_REFERRER, carnetRef)
                    .apply();
        }
    }
}
