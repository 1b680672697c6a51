/*
 * Opens a hidden picker for the backend environment once the user holds a touch, or holds a volume
 * key together with back, for five seconds. Each Activity gets one instance, stored in a static
 * map keyed by the activity's hashCode. Touch and key handlers start or cancel a delayed runnable
 * on a main-looper Handler. When it fires, the runnable shows a single-choice dialog. Picking a
 * different environment saves it, schedules a relaunch of the app and ends the process.
 */
package eu.quatavan.model.session;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import eu.quatavan.util.Utility;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class OtoEnvironment {

    private static final String TAG = OtoEnvironment.class.getSimpleName();
    /**
     * Hold time in milliseconds before the picker opens, so 5000 means five seconds.
     */
    private static final int ENVIRONMENT_TIME_INTERVAL = 5000;
    /**
     * Only getInstance adds entries, and nothing in this class removes them.
     */
    private static Map<Integer, OtoEnvironment> mInstances = new HashMap<>();
    private final Runnable mLongClickRunnable = () -> {
        OtoPreferences preferences = OtoPreferences.getInstance();
        OtoPreferences.Environment environment = preferences.getEnvironment();

        // The chosen index is turned back into a constant through values(), so these labels must
        // be listed in declaration order.
        String[] lables = Utility.getNames(OtoPreferences.Environment.class);

        // The title shows the environment from the boot settings, formatted by
        // Environment.toString, for example "production". The preselected row is the locally
        // stored choice.
        new AlertDialog.Builder(this.mActivityRef.get()).setTitle("Select environment (current: " + preferences.getBootSettings().getEnvironment().toString() + ")")
                .setSingleChoiceItems(lables, environment.ordinal(), (dialog, which) -> {
                    OtoPreferences.Environment newEnvironment = OtoPreferences.Environment.values()[which];
                    preferences.setEnvironment(newEnvironment);
                    // Compared with the choice captured when the dialog opened, so picking the
                    // current entry again only closes the dialog.
                    if (newEnvironment.ordinal() != environment.ordinal()) {
                        // Restart the app so the new environment takes effect
                        Context context = this.mActivityRef.get().getBaseContext();
                        // The launch intent for this package is wrapped so the alarm can start the
                        // app again, and FLAG_CANCEL_CURRENT replaces any earlier pending intent
                        // of the same kind.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // The alarm fires 100 ms from now, after System.exit has ended the
                        // process, and starts the app again so it reads the new environment.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                        System.exit(0);
                    }
                    // Reached only when the same environment was picked, because the other branch
                    // exits the process first.
                    dialog.dismiss();
                })
                .show();
    };
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A weak reference keeps the static map from holding the Activity in memory.
     */
    private WeakReference<Activity> mActivityRef;
    private boolean mVolumeDown = false;
    private boolean mHomeDown = false;

    /**
     * Throws if the activity already has a registered instance, but it does not register itself;
     * only getInstance does that.
     */
    public OtoEnvironment(Activity activity) {
        if (mInstances.get(activity.hashCode()) != null) {
            throw new IllegalStateException("Instance for this activity already created");
        }
        mActivityRef = new WeakReference<>(activity);
    }

    /**
     * The first call for an activity creates the instance and stores it, and later calls return
     * that same object.
     */
    public static OtoEnvironment getInstance(Activity activity) {
        if (mInstances.get(activity.hashCode()) == null) {
            mInstances.put(activity.hashCode(), new OtoEnvironment(activity));
        }
        return mInstances.get(activity.hashCode());
    }

    /**
     * Each call queues another copy of the runnable, while cancel removes every pending copy at
     * once.
     */
    public void startCounting() {
        mHandler.postDelayed(mLongClickRunnable, ENVIRONMENT_TIME_INTERVAL);
    }

    public void cancel() {
        mHandler.removeCallbacks(mLongClickRunnable);
    }

    public boolean onTouch(View v, MotionEvent event) {
        Log.d(TAG, "onTouch: v=" + v + ", event=" + event);

        // ACTION_MASK strips the pointer index bits. A finger held for five seconds opens the
        // picker, and lifting it or a cancel stops the countdown.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                startCounting();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                cancel();
                break;
            }
            default: {
                // Moves and other actions are not consumed, so the view can still handle them.
                return false;
            }
        }
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return onKey(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return onKey(keyCode, event);
    }

    /**
     * Tracks whether a volume key and back are held. A flag is set only on its first DOWN, so
     * auto-repeat events do not restart the timer. For example, pressing volume sets mVolumeDown
     * but cancels the timer because back is not held. Pressing back while volume is still held
     * makes both true and starts the countdown. Releasing either key cancels it. Volume up and
     * volume down share one flag.
     */
    private boolean onKey(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKey: keyCode=" + keyCode + ", action=" + event.getAction());
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        boolean catched = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (down && !mVolumeDown) {
                    Log.d(TAG, "onKey: KEYCODE_VOLUME, down");
                    mVolumeDown = true;
                    catched = true;
                }
                if (up && mVolumeDown) {
                    Log.d(TAG, "onKey: KEYCODE_VOLUME, up");
                    mVolumeDown = false;
                    catched = true;
                }
                break;
            }
            case KeyEvent.KEYCODE_BACK: {
                if (down && !mHomeDown) {
                    Log.d(TAG, "onKey: KEYCODE_BACK, down");
                    mHomeDown = true;
                    catched = true;
                }
                if (up && mHomeDown) {
                    Log.d(TAG, "onKey: KEYCODE_BACK, up");
                    mHomeDown = false;
                    catched = true;
                }
                break;
            }
        }
        // Holding volume and back together opens the environment picker
        if (catched) {
            if (mVolumeDown && mHomeDown) {
                startCounting();
            } else {
                cancel();
            }
        }
        // The event is consumed only while both keys are held.
        return mVolumeDown && mHomeDown;
    }

}
