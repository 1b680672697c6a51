/*
 * Caches the FCM token in default SharedPreferences and registers it with the server for the
 * logged-in user. onNewToken stores a token and calls sendRegistrationToServerIfNeeded, which
 * either fetches a token from Firebase when none is cached or sends the cached one.
 */
package eu.quatavan.lib.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.push.PushApi;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * FCM token management, including local SharedPreferences cache and management of regisration to server.
 */
public class FcmTokenRegisterer {

  private static final String TAG = FcmTokenRegisterer.class.getCanonicalName();
  private static final String TOKEN = TAG + ".TOKEN";
  private static final String TOKEN_SENT = TAG + ".TOKEN_SENT";

  public static void onNewToken(Context context, String token) {
    // The sent flag is reset because the newly stored token has not been registered yet.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(TOKEN, token)
        .putBoolean(TOKEN_SENT, false).apply();
    sendRegistrationToServerIfNeeded(context);
  }

  public static void sendRegistrationToServerIfNeeded(Context context) {
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    String token = sp.getString(TOKEN, "");
    sp.getBoolean(TOKEN_SENT, false);
    // Nothing happens unless a session is logged in with a user id above zero.
    boolean isLoggedIn = OtoSession.getInstance().isLogged() && OtoSession.getInstance().getUser().idUser > 0;
    // A missing token reads as the default "", so it counts as empty. On success, onNewToken
    // stores it and calls this method again, which then takes the registration branch.
    if (isLoggedIn && TextUtils.isEmpty(token)) {
      Log.i(TAG, "Getting token from FirebaseMessaging");
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
        if (task.isSuccessful()) {
          onNewToken(context, task.getResult());
        } else {
          Log.w(TAG, "Getting token from FirebaseMessaging failed " + task.getException());
        }
      });
    } else if (isLoggedIn) {
      // The request runs on an io thread, its result is observed on the main thread, and the sent
      // flag records the outcome.
      PushApi.registerToken(OtoSession.getInstance().getUser().idUser, token).observeOn(
          AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(
          response -> {
            sp.edit().putBoolean(TOKEN_SENT, true).apply();
            Log.i(TAG, "sendRegistrationToServer: tokenSent!");
          },
          e -> {
            sp.edit().putBoolean(TOKEN_SENT, false).apply();
            Log.w(TAG, "sendRegistrationToServer: tokenSent error " + e);
          }
      );
    }
  }

}
