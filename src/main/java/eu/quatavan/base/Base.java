/*
 * Groups app-wide static helpers: resource lookups through the application context, string
 * joining, MD5 hex hashing, masking hash codes to their low bits, shared intent-extra keys and
 * activity launching. Launches go through startActivity or startActivityForResult, which add a
 * push-left and fade-out transition on API 16 and above. The startActivityIfLogged variants first
 * check the session and otherwise open LoginActivity, with the original target stored as an extra.
 * setArgsFromActivity copies an activity's intent extras into a fragment's arguments.
 */
package eu.quatavan.base;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import eu.quatavan.HomeActivity;
import eu.quatavan.LoginActivity;
import eu.quatavan.R;
import eu.quatavan.model.session.OtoSession;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Base {
  private static final String TAG = Base.class.getName();


  private Base() {

  }

  /**
   * The holder class is initialized on the first call, so the instance is created lazily and only
   * once under the JVM's class-initialization rules.
   */
  public static Base getInstance() {
    return SingletonHolder.INSTANCE;
  }


  private static class SingletonHolder {
    public static final Base INSTANCE = new Base();
  }

  public static String getString(int resId) {
    return IocApplication.getAppContext().getString(resId);
  }

  public static int getColor(int colorResId) {
    return IocApplication.getAppContext().getResources().getColor(colorResId);
  }

  @SafeVarargs
  public static <T> String implode(String separator, T... data) {
    // An empty data array returns "" without building anything.
    String result = "";
    if (data.length > 0) {
      StringBuilder sb = new StringBuilder();
      // For example, implode(", ", 1, null, "x") returns "1, null, x"; null elements become
      // "null".
      sb.append(data[0]);
      for (int i = 1; i < data.length; i++) {
        sb.append(separator);
        sb.append(String.valueOf(data[i]));
      }
      result = sb.toString();
    }
    return result;
  }

  public static String md5(String s) {
    try {

      MessageDigest digest = MessageDigest.getInstance("MD5");
      // getBytes uses the platform default charset, so non-ASCII input can hash differently under
      // different defaults.
      digest.update(s.getBytes());
      byte messageDigest[] = digest.digest();

      // Create Hex String
      StringBuilder hexString = new StringBuilder();
      for (byte aMessageDigest : messageDigest) {
        // Masking turns the signed byte into 0 to 255 before formatting: byte -1 gives "ff", and
        // byte 10 gives "a", which is padded to "0a". The result is always 32 lowercase hex
        // characters.
        String h = Integer.toHexString(0xFF & aMessageDigest);
        while (h.length() < 2)
          h = "0" + h;
        hexString.append(h);
      }
      return hexString.toString();

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    // null is returned only when the MD5 algorithm is unavailable.
    return null;
  }

  public static int getClass16BitHashCode(Class<?> clazz) {
    return getLowerBits(clazz.hashCode(), 16);
  }

  public static int get16BitHashCode(int hashCode) {
    return getLowerBits(hashCode, 16);
  }

  public static int getClass8BitHashCode(Class<?> clazz) {
    return getLowerBits(clazz.hashCode(), 8);
  }

  public static int get8BitHashCode(int hashCode) {
    return getLowerBits(hashCode, 8);
  }

  /**
   * Keeps only the lowest bitcount bits: 0x12345678 gives 0x5678 for 16 and 0x78 for 8. A count of
   * 32 returns the value unchanged, and any count other than 8, 16, 24 or 32 throws
   * IllegalArgumentException.
   */
  private static int getLowerBits(int hashCode, int bitcount) {
    int result = hashCode;
    switch (bitcount) {
      case 8:
        result = result & 0xFF;
        break;
      case 16:
        result = result & 0xFFFF;
        break;
      case 24:
        result = result & 0xFFFFFF;
        break;
      case 32:
        result = result & 0xFFFFFFFF;
        break;
      default:
        throw new IllegalArgumentException("Unsupported bits number");
    }
    return result;
  }

  /**
   * Each key is the canonical class name plus a suffix, for example "eu.quatavan.base.Base.KEY_URL".
   * KEY_USER_HASH ends in KEY_HASH_USER.
   */
  public static final String KEY_NOTIFICATION_ID = Base.class.getCanonicalName()
    + ".KEY_NOTIFICATION_ID";
  public static final String KEY_NOTIFICATION_TAG = Base.class.getCanonicalName()
    + ".KEY_NOTIFICATION_TAG";
  public static final String KEY_NOTIFICATION_TITLE = Base.class.getCanonicalName()
    + ".KEY_NOTIFICATION_TITLE";
  public static final String KEY_RESERVATION_ID = Base.class.getCanonicalName()
    + ".KEY_RESERVATION_ID";
  public static final String KEY_USER_ID = Base.class.getCanonicalName() + ".KEY_USER_ID";
  public static final String KEY_USER_HASH = Base.class.getCanonicalName() + ".KEY_HASH_USER";
  public static final String KEY_ROUTE_ID = Base.class.getCanonicalName() + ".KEY_ROUTE_ID";
  public static final String KEY_ROUTE_CONTEXT =
    Base.class.getCanonicalName() + ".KEY_ROUTE_CONTEXT";
  public static final String KEY_ROUTE_HASH = Base.class.getCanonicalName() + ".KEY_ROUTE_HASH";
  public static final String KEY_ROUTE_DATE = Base.class.getCanonicalName() + ".KEY_ROUTE_DATE";
  public static final String KEY_TRIP_DATE = Base.class.getCanonicalName() + ".KEY_TRIP_DATE";
  public static final String KEY_MATCH_ID = Base.class.getCanonicalName() + ".KEY_MATCH_ID";
  public static final String KEY_MATCH_DATE = Base.class.getCanonicalName() + ".KEY_MATCH_DATE";
  public static final String KEY_TRANSACTION_ID =
    Base.class.getCanonicalName() + ".KEY_TRANSACTION_ID";
  public static final String KEY_TRANSACTION_HASH =
    Base.class.getCanonicalName() + ".KEY_TRANSACTION_HASH";
  public static final String KEY_URL = Base.class.getCanonicalName() + ".KEY_URL";

  /**
   * Both location permissions are kept in one array so they can be requested together.
   */
  public static final String[] NEEDED_LOCATION_PERMISSIONS = new String[]{
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

  /**
   * The screen that the walkthrough opens when it finishes.
   */
  public static final Class<? extends Activity> HOME_ACTIVITY = HomeActivity.class;


  // Start activity if user logged in, otherwise login first
  public static void startActivityIfLogged(Context context, Class<? extends Activity> activity) {
    if (OtoSession.getInstance().isLogged()) {
      startActivity(context, new Intent(context, activity));
    } else {
      Intent loginIntent = new Intent(context, LoginActivity.class);
      // A Class object is Serializable, so the requested activity class itself travels in the
      // login intent under this key.
      loginIntent.putExtra("eu.quatavan.LoginFragment.REDIRECT_CLAZZ", activity);
      startActivity(context, loginIntent);
    }
  }

  public static void startActivityIfLogged(Context context, Intent intent) {
    if (OtoSession.getInstance().isLogged()) {
      startActivity(context, intent);
    } else {
      Intent loginIntent = new Intent(context, LoginActivity.class);
      // The whole original intent is nested as a Parcelable extra under the REDIRECT_INTENT key.
      loginIntent.putExtra("eu.quatavan.LoginFragment.REDIRECT_INTENT", intent);
      startActivity(context, loginIntent);
    }
  }

  public static void startActivity(Context context, Class<? extends Activity> clazz) {
    startActivity(context, new Intent(context, clazz));
  }

  public static void startActivity(Context context, Intent intent) {
    // ActivityOptions.makeCustomAnimation needs API 16; older devices launch with the default
    // transition.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      context.startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim
        .push_left_in, R.anim.fade_out).toBundle());
    } else {
      context.startActivity(intent);
    }
  }

  public static void startActivityForResult(Activity context, Intent intent, int code) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      context.startActivityForResult(intent, code, ActivityOptions.makeCustomAnimation(context, R
        .anim.push_left_in, R.anim.fade_out).toBundle());
    } else {
      context.startActivityForResult(intent, code);
    }
  }

  public static void setArgsFromActivity(Activity activity, Fragment fragment) {
    Bundle args = new Bundle();
    // getExtras is null when the intent has no extras, and then the fragment gets an empty Bundle.
    if (activity.getIntent().getExtras() != null) {
      args.putAll(activity.getIntent().getExtras());
    }
    try {
      // Fragment.setArguments throws once the fragment is added and its state is saved; the
      // fragment then keeps its earlier arguments.
      fragment.setArguments(args);
    } catch (IllegalStateException e) {
      // Arguments can no longer be set on this fragment; ignored
    }
  }
}
