/*
 * Opens the user session behind an intro animation, then sends the user on. onStart checks the
 * connection before initializeSession. An open session with no forced boot skips straight to the
 * status check; otherwise the session restarts with this activity as status callback, and the
 * animations play. The session and animations can finish in either order, so onStatusChange and
 * onAnimationEnd both require an open session and no pending animation. Whichever sees both first
 * runs validateAppAndStartHome, which may stop at a deprecated or disabled dialog before
 * doStartHome picks the destination. Lifecycle calls are forwarded to the Facebook SDK's
 * UiLifecycleHelper.
 */
package eu.quatavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;

import eu.quatavan.base.Base;
import eu.quatavan.base.BaseAppCompatActivity;
import eu.quatavan.model.dialog.CommonDialog;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.model.session.OtoSessionException;
import eu.quatavan.model.session.OtoSessionState;
import eu.quatavan.util.OtoConnection;
import eu.quatavan.util.ViewHelper;

public class SplashActivity extends BaseAppCompatActivity implements OtoSession.StatusCallback, Animation.AnimationListener {
    private static final String TAG = "eu.quatavan.SplashActivity";

    /**
     * Destination when there is no redirect extra and no MQTT message action.
     */
    public static final Class<? extends Activity> MAIN_ACTIVITY = Base.HOME_ACTIVITY;

    /**
     * Extra keys: an intent or an activity class to open instead of home, and a flag that restarts
     * the session even when it is already open.
     */
    public static final String KEY_REDIRECT_INTENT = SplashActivity.class.getName() + ".KEY_REDIRECT_INTENT";
    public static final String KEY_REDIRECT_CLAZZ = SplashActivity.class.getName() + ".KEY_REDIRECT_CLAZZ";
    public static final String KEY_FORCE_BOOT = SplashActivity.class.getName() + ".KEY_FORCE_BOOT";

    private Intent mRedirectIntent;
    private Class<? extends Activity> mRedirectClazz;
    private boolean mForceBoot;
    private AlertDialog mDisabled;
    private AlertDialog mDeprecated;

    private CommonDialog mBootDialog;
    /**
     * -1 means the animations never started. startAnimations begins at 0, and each of the three
     * animations adds one on start and subtracts one on end, so the value returns to 0 once all
     * three have ended.
     */
    private int mPendingAnimations = -1;
    /**
     * Counts session restarts from initializeSession; onStatusChange compares it with 3 to choose
     * between a silent retry and a no-connection dialog.
     */
    private int mBootAttempt = 0;

    private UiLifecycleHelper mUiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBootDialog = new CommonDialog(this);

        // set layout
        setContentView(R.layout.splash__activity);

        // rotate splash text
        TextView textView = (TextView) findViewById(R.id.splash_text);
        ViewHelper.rotateView(textView, -10);

        // Created with no session callback; the lifecycle overrides below forward each call to it.
        mUiHelper = new UiLifecycleHelper(this, null);
        mUiHelper.onCreate(savedInstanceState);

        // handle intent
        final Intent intent = getIntent();
        if (intent != null) {
            Log.d(TAG, "onCreate: intent=" + intent + ", bundle=" + intent.getExtras());
            if (intent.hasExtra(KEY_REDIRECT_CLAZZ)) {
                try {
                    // An extra that is not a Class throws ClassCastException here; it is logged
                    // and the redirect class stays null.
                    mRedirectClazz = (Class) intent.getSerializableExtra(KEY_REDIRECT_CLAZZ);
                } catch (ClassCastException e) {
                    Log.d(TAG, "couldn`t get KEY_REDIRECT_CLAZZ", e);
                }
            }

            if (intent.hasExtra(KEY_REDIRECT_INTENT)) {
                try {
                    mRedirectIntent = intent.getParcelableExtra(KEY_REDIRECT_INTENT);
                    // Only intents that resolve to an activity of this app's own package are kept;
                    // any other, including one no activity resolves, is dropped, so doStartHome
                    // moves on to the class redirect or home.
                    if (mRedirectIntent != null && !isOwnActivityIntent(mRedirectIntent)) {
                        Log.d(TAG, "ignoring KEY_REDIRECT_INTENT outside of this application");
                        mRedirectIntent = null;
                    }
                } catch (ClassCastException e) {
                    Log.d(TAG, "couldn`t get KEY_REDIRECT_INTENT", e);
                }
            }

            if (intent.hasExtra(KEY_FORCE_BOOT)) {
                mForceBoot = intent.getBooleanExtra(KEY_FORCE_BOOT, false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // check for internet connection before initialization of session
        OtoConnection connection = new OtoConnection(this);
        // Session start waits until the connection check calls initializeSession back.
        connection.checkInternetConnection(this::initializeSession);
    }

    @Override
    public void onResume() {
        super.onResume();
        mUiHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        mUiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mUiHelper.onDestroy();
        // Unregisters from the session singleton so no status change reaches a destroyed activity.
        OtoSession.getInstance().removeCallback(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mUiHelper.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUiHelper.onSaveInstanceState(outState);
    }

    private void initializeSession() {
        OtoSession session = OtoSession.getInstance();
        // An already open session without a forced boot goes straight to the status check with no
        // animation; any other case counts one more boot attempt and restarts the session.
        if (session.isOpened() && !mForceBoot) {
            validateAppAndStartHome();
        } else {
            mBootAttempt++;
            // session is closed, reopen session
            session.addCallback(this);
            session.startSession();
            // add animations
            if (mPendingAnimations == -1) {
                mPendingAnimations = 0;
                startAnimations();
            }
        }
    }

    /**
     * prepare and start animations
     */
    private void startAnimations() {
        // All three animations report to this activity so the pending counter covers them: a fade
        // of the whole layout, a decelerating logo slide, and a text slide delayed 250 ms, with
        // fillAfter keeping logo and text at their end positions.
        final Animation alfa = AnimationUtils.loadAnimation(this, R.anim.splash_alpha);
        alfa.reset();
        alfa.setAnimationListener(this);
        View parent = findViewById(R.id.splash_parent);
        parent.clearAnimation();
        parent.startAnimation(alfa);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash_translate_logo);
        animation.reset();
        animation.setInterpolator(new DecelerateInterpolator(1.0f));
        animation.setFillAfter(true);
        animation.setAnimationListener(this);
        View logo = findViewById(R.id.splash_logo);
        logo.clearAnimation();
        logo.startAnimation(animation);

        animation = AnimationUtils.loadAnimation(this, R.anim.splash_translate_text);
        animation.reset();
        animation.setFillAfter(true);
        animation.setAnimationListener(this);
        animation.setStartOffset(250);
        View splashText = findViewById(R.id.splash_text);
        splashText.clearAnimation();
        splashText.startAnimation(animation);
    }

    /**
     * checks deprecated and disabled
     */
    private void validateAppAndStartHome() {
        Log.d(TAG, "validateAppAndStartHome");

        // Any other status proceeds at once. DEPRECATED shows a dialog whose callback proceeds,
        // while DISABLED shows a dialog with no path forward. Each dialog is built once and shown
        // only when not already visible, since both the status callback and the animation end can
        // call this again.
        switch (OtoPreferences.getInstance().getBootSettings().getAppStatus()) {
            default:
                requestPermissionsAndStartHome();
                break;
            case DEPRECATED:
                if (mDeprecated == null) {
                    mDeprecated = mBootDialog.getDeprecatedDialog( d -> requestPermissionsAndStartHome() );
                }
                // shown again when the user comes back from the store without updating
                if (!mDeprecated.isShowing()) {
                    mDeprecated.show();
                }
                break;
            case DISABLED:
                if (mDisabled == null) {
                    mDisabled = mBootDialog.getDisabledDialog();
                }
                if (!mDisabled.isShowing()) {
                    mDisabled.show();
                }
                break;
        }
    }

    /**
     * Currently just forwards to doStartHome.
     */
    private void requestPermissionsAndStartHome() {
        Log.d(TAG, "requestPermissionsAndStartHome");
        doStartHome();
    }

    private void doStartHome() {
        // Removing the callback first stops later session status changes from running the start-up
        // again.
        OtoSession.getInstance().removeCallback(this);

        // Order of precedence: redirect intent, then redirect class, then an MQTT message action
        // whose topic and payload extras are passed to the session's handleMessage, and home
        // otherwise; the splash finishes in every case.
        if (mRedirectIntent != null) {
            // custom intent
            Log.d(TAG, "doStartHome: redirectIntent=" + mRedirectIntent);
            startActivity(mRedirectIntent);
        } else if (mRedirectClazz != null) {
            // custom clazz
            Log.d(TAG, "doStartHome: redirectClazz=" + mRedirectClazz);
            startActivity(new Intent(this, mRedirectClazz));
        } else if ("eu.quatavan.MqttIntentService.INTENT".equals(getIntent().getAction())) {
            // open calling intent
            Log.d(TAG, "doStartHome: MQTT_INTENT=" + getIntent().getAction());
            Bundle extras = getIntent().getExtras();
            String topic = extras.getString("eu.quatavan.mqtt.MSGRECVD_TOPIC");
            byte[] payload = extras.getByteArray("eu.quatavan.mqtt.MSGRECVD_MSG");

            OtoSession.getInstance().handleMessage(topic, payload);
        } else {
            // start default
            Log.d(TAG, "doStartHome: MAIN_ACTIVITY=" + MAIN_ACTIVITY);
            Base.startActivity(this, new Intent(this, MAIN_ACTIVITY));
        }
        finish();
    }

    @Override
    public void onStatusChange(OtoSession session, OtoSessionState state, OtoSessionException throwable) {
        // Proceeds only when the animations have already ended; while they still run,
        // onAnimationEnd makes this call instead.
        if (session.isOpened() && isAnimationsFinished()) {
            validateAppAndStartHome();
        }

        if (session.isClosed()) {
            // retry the onStart/initializeSession() flow
            OtoConnection connectionHelper = new OtoConnection(this);
            // Example: after the fourth initializeSession restart the count is 4, so a closed
            // session shows a no-connection dialog whose action retries. Up to the third, the
            // connection is rechecked and initializeSession runs again without a dialog.
            if (mBootAttempt > 3) {
                connectionHelper.showNoConnectionDialog( () -> {
                    initializeSession();
                });
            } else {
                connectionHelper.checkInternetConnection(this::initializeSession);
            }

        }
    }

    private boolean isAnimationsFinished() {
        return mPendingAnimations == 0;
    }

    private boolean isOwnActivityIntent(Intent redirect) {
        // resolveActivity returns null when no activity handles the intent, which counts as not
        // this app's own.
        ComponentName component = redirect.resolveActivity(getPackageManager());
        return component != null && getPackageName().equals(component.getPackageName());
    }

    @Override
    public void onAnimationStart(Animation animation) {
        mPendingAnimations++;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only when this brings the count back to 0 with the session open does the start-up
        // continue.
        mPendingAnimations--;
        if (OtoSession.getInstance().isOpened() && isAnimationsFinished()) {
            validateAppAndStartHome();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // NOP
    }
}
