/*
 * Base activity that gates entry and shapes the screen for its subclasses. On create and on every
 * resume it tests the access flags from getAccessRestrictions in a fixed order and redirects to
 * the splash, login or walkthrough screen, finishing itself, when a required condition fails. Each
 * setContentView call adds a toolbar and a progress bar to the content frame when the layout lacks
 * them, then installs the toolbar as the support action bar. Lifecycle calls are forwarded to the
 * Facebook UiLifecycleHelper only when isFacebookEnabled is true. The home button, the back key
 * and the menu key either toggle the sliding menu or navigate back, depending on
 * setDisplayHomeAsMenuEnabled.
 */
package eu.quatavan.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.IntDef;
import androidx.annotation.LayoutRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.OtoIcons;
import com.tbruyelle.rxpermissions.RxPermissions;

import eu.quatavan.LoginActivity;
import eu.quatavan.R;
import eu.quatavan.SplashActivity;
import eu.quatavan.WalkthroughActivity;
import eu.quatavan.model.MenuListFragment;
import eu.quatavan.model.SlidingMenuManager;
import eu.quatavan.model.dialog.CommonDialog;
import eu.quatavan.model.session.OtoEnvironment;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.OtoConnection;
import eu.quatavan.util.SystemUtils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings({"unused", "deprecation"})
public class BaseActionBarActivity extends BaseAppCompatActivity implements OtoSession.LoginCallback {

    private static final String TAG = BaseActionBarActivity.class.getCanonicalName();

    // Bit flags, each a distinct power of two, so getAccessRestrictions can OR them together and
    // requires can test each one with a bitwise AND.
    public static final int ACTIVE_SESSION = 1;
    public static final int APP_BOOTED = 2;
    public static final int APP_STATUS = 4;
    public static final int USER_LOGGED = 8;
    public static final int LOCATION_PERMISSIONS = 16;
    public static final int LOCATION_SERVICE = 32;
    protected Menu mMenu;
    // Set by every setContentView overload, so onCreate skips the default layout when a layout was
    // already set before it ran.
    private boolean mLayoutSet = false;
    protected SlidingMenuManager mSlidingMenuManager;
    private Session.StatusCallback mCallback;
    private UiLifecycleHelper mUiHelper;
    private ProgressBar mProgressBar;
    private NetworkConnectionIntentReceiver mNetConnReceiver;

    // Checks run in order: active session, booted app, logged user. The first one that fails
    // starts the redirect, finishes the activity and returns false. These checks are skipped when
    // the activity is already finishing or destroyed, but the app status check below still runs
    // then. A DEPRECATED status only shows a dialog and still returns true; DISABLED shows its
    // dialog and returns false.
    private boolean validateAccess() {
        boolean logged;

        if(!isFinishing() && !isDestroyed()) {

            if (requires(ACTIVE_SESSION) && !ServiceFactory.isSessionActive()) {

                Log.d(TAG, "Session not active, redirecting to splash: intent=" + getIntent());

                Intent intent = new Intent(this, SplashActivity.class);
                // The splash screen receives the original intent so it can resume it after
                // booting; only this branch also forces a fresh boot.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(SplashActivity.KEY_REDIRECT_INTENT, getIntent());
                intent.putExtra(SplashActivity.KEY_FORCE_BOOT, true);
                startActivity(intent);
                finish();
                return false;

            } else if (requires(APP_BOOTED) && !OtoSession.getInstance().getState().isOpened()) {

                Log.d(TAG, "Session is not opened, redirecting to splash: intent=" + getIntent());

                Intent intent = new Intent(this, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(SplashActivity.KEY_REDIRECT_INTENT, getIntent());
                startActivity(intent);
                finish();
                return false;

            } else if (requires(USER_LOGGED) && checkLogin() && !OtoSession.getInstance().isLogged()) {

                Log.d(TAG, "User not logged, redirecting to splash: intent=" + getIntent());

                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("eu.quatavan.LoginFragment.REDIRECT_INTENT", getIntent());
                startActivity(intent);
                finish();
                return false;

            }
        }

        // Runs even when the redirect checks were skipped or passed; a status other than
        // DEPRECATED or DISABLED falls through to true.
        if (requires(APP_STATUS)) {
            switch(OtoPreferences.getInstance().getBootSettings().getAppStatus()) {
                case DEPRECATED:
                    CommonDialog dialog = new CommonDialog(this);
                    dialog.getDeprecatedDialog(null).show();
                    break;
                case DISABLED:
                    dialog = new CommonDialog(this);
                    dialog.getDisabledDialog().show();
                    return false;
            }
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IocApplication.trackBreadcrumb(this.getClass().getCanonicalName() + ":onCreate()");

        mSlidingMenuManager = SlidingMenuManager.getManager(this);

        // The walkthrough check below is skipped after a redirect here, but the rest of onCreate
        // keeps setting up even after finish().
        validateAccess();

        // The isFinishing test stops a second redirect when validateAccess has already finished
        // this activity.
        if (!isFinishing() && !OtoPreferences.getInstance().isWalkthroughSeen()) {
            Log.d(TAG, "Walkthrough not seen, redirecting" + getIntent());
            Intent intent = new Intent(this, WalkthroughActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        // A layout id of 0 means the subclass supplies no default layout.
        if(!mLayoutSet) {
            if (getContentLayoutResId() != 0) {
                setContentView(getContentLayoutResId());
            }
        }

        // mUiHelper exists only when this returns true, and every later lifecycle call uses it
        // under the same test, so isFacebookEnabled must give the same answer for the activity's
        // whole life.
        if (isFacebookEnabled()) {
            mCallback = this::onSessionStateChange;
            mUiHelper = new UiLifecycleHelper(this, mCallback);
            mUiHelper.onCreate(savedInstanceState);
        }

        // Paired with removeCallback in onDestroy, so the session stops calling back into a
        // destroyed activity.
        OtoSession.getInstance().addCallback(this);

        registerProgressBarInjection();

        if (setDisplayHomeAsMenuEnabled()) {
            mSlidingMenuManager
                    .attach(0)
                    .left(new MenuListFragment());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        IocApplication.trackBreadcrumb(this.getClass().getCanonicalName() + ":onStart()");

        // Skipping the permission check while finishing keeps location dialogs from showing over a
        // redirect.
        if (!isFinishing()) {
            checkPermissions();
        }
    }

    // With LOCATION_PERMISSIONS, the permissions are requested first and the location service is
    // checked only after a grant. A denial shows a dialog whose listener calls checkPermissions
    // again, which re-requests the permissions. Without that flag, only the location service is
    // checked.
    private void checkPermissions() {

        if (requires(LOCATION_PERMISSIONS)) {

            RxPermissions rxPermissions = RxPermissions.getInstance(this);
            rxPermissions.request(Base.NEEDED_LOCATION_PERMISSIONS)
                    .subscribe(granted -> {
                        if(granted) {
                            // All requested permissions are granted

                            if (requires(LOCATION_SERVICE) && !SystemUtils.checkLocationSettingsOn(this)) {
                                new CommonDialog(this)
                                        .getDisabledLocationServiceDialog()
                                        .show();
                            }

                        } else {
                            // At least one permission is denied
                            new CommonDialog(this)
                                    .getDeniedLocationPermissionDialog(dialog -> checkPermissions())
                                    .show();
                        }
            });

        } else if (requires(LOCATION_SERVICE) && !SystemUtils.checkLocationSettingsOn(this)) {
            new CommonDialog(this)
                    .getDisabledLocationServiceDialog()
                    .show();
        }
    }

    // True only when every bit of flag is set. Example: the default restrictions are 1|2|4|8 = 15,
    // so requires(APP_STATUS) gives 15 & 4 = 4, which is true, while
    // requires(LOCATION_PERMISSIONS) gives 15 & 16 = 0, which is false.
    protected boolean requires(@AccessRestriction int flag) {
        return (getAccessRestrictions() & flag) == flag;
    }

    @AccessRestriction
    protected int getAccessRestrictions() {
        // The default leaves out both location flags; subclasses override this method to add or
        // drop restrictions.
        return ACTIVE_SESSION | APP_BOOTED | APP_STATUS | USER_LOGGED;
    }

    @LayoutRes
    protected int getContentLayoutResId() {
        return R.layout.common__toolbar__activity;
    }

    protected boolean checkLogin() {
        return true;
    }

    /**
     * Return if actionbar displays drawablemenu on left side (true) or back arrow (false)
     */
    protected boolean setDisplayHomeAsMenuEnabled() {
        return false;
    }


    protected boolean isFacebookEnabled() {
        return false;
    }

    @Override
    public void setContentView(int layoutResID) {
        mLayoutSet = true;
        super.setContentView(layoutResID);
        injectProgressBar();
        injectToolbar();
        switchActionBar2Toolbar();
    }

    @Override
    public void setContentView(View view) {
        mLayoutSet = true;
        super.setContentView(view);
        injectProgressBar();
        injectToolbar();
        switchActionBar2Toolbar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mLayoutSet = true;
        super.setContentView(view, params);
        injectProgressBar();
        injectToolbar();
        switchActionBar2Toolbar();
    }

    @Override
    public void onLogin(OtoSession session) {
    }

    @Override
    public void onLogout(OtoSession session) {
    }

    @Override
    public void onFlush(OtoSession session) {
    }

    /**
     * evaluate the session only if facebook has been enabled
     */
    protected void onSessionStateChange(Session session, SessionState state, Exception exception) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        IocApplication.trackBreadcrumb(this.getClass().getCanonicalName() + ":onResume()");

        // Access is checked again on every resume, so returning from the background re-tests the
        // session. The return value is ignored, and the rest of onResume still runs after a
        // redirect.
        validateAccess();

        // Failures from the Facebook event logger are only logged. String.valueOf turns a null
        // message into text instead of passing null to Log.
        try {
            AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));
        } catch(Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()), e);
        }

        if (isFacebookEnabled()) {
            mUiHelper.onResume();
        }

        // The receiver lives only between onResume and onPause. onPause nulls the field, so this
        // test prevents a second registration.
        if(mNetConnReceiver == null) {
            mNetConnReceiver = new NetworkConnectionIntentReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(RestError.NETWORK_ERROR);

            registerReceiver(mNetConnReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        IocApplication.trackBreadcrumb(this.getClass().getCanonicalName() + ":onPause()");

        if (isFacebookEnabled()) {
            mUiHelper.onPause();
        }

        if(mNetConnReceiver != null) {
            unregisterReceiver(mNetConnReceiver);
            mNetConnReceiver = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        IocApplication.trackBreadcrumb(this.getClass().getCanonicalName() + ":onStop()");

        if (isFacebookEnabled()) {
            mUiHelper.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        IocApplication.trackBreadcrumb(this.getClass().getCanonicalName() + ":onDestroy()");

        if (isFacebookEnabled()) {
            mUiHelper.onDestroy();
        }
        OtoSession.getInstance().removeCallback(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        IocApplication.trackBreadcrumb(this.getClass().getCanonicalName() + ":onSaveInstanceState()");

        if (isFacebookEnabled()) {
            mUiHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        IocApplication.trackBreadcrumb(this.getClass().getCanonicalName() + ":onActivityResult()");

        if (isFacebookEnabled()) {
            mUiHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Fragment fragment;
        // Options go first to the fragment in R.id.content, then to the one in
        // android.R.id.content, then home is routed to onHomeClick, and only then to the default
        // handling.
        fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment != null) {
            if (fragment.onOptionsItemSelected(item)) {
                return true;
            }
        }
        fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment != null) {
            if (fragment.onOptionsItemSelected(item)) {
                return true;
            }
        }
        if (item.getItemId() == android.R.id.home) {
            return onHomeClick(item.getActionView());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // An open left sliding menu is closed instead of leaving. Otherwise the activity finishes
        // with a slide-out exit animation and no enter animation, without calling super.
        if (mSlidingMenuManager.isLeft() && mSlidingMenuManager.getMenu().isMenuShowing()) {
            mSlidingMenuManager.getMenu().toggle();
        } else {
            finish();
            overridePendingTransition(0, R.anim.push_right_out);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key toggles a left sliding menu; all other keys go to OtoEnvironment first and
        // reach super only when it does not consume them.
        if (keyCode == KeyEvent.KEYCODE_MENU && mSlidingMenuManager.isLeft()) {
            mSlidingMenuManager.getMenu().toggle();
            return true;
        }

        return OtoEnvironment.getInstance(this).onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return OtoEnvironment.getInstance(this).onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    /**
     * Counts show/hide requests; the bar stays visible until every show has been matched by a hide.
     */
    public void setProgressBarVisibility(int visibility) {

        // The view is looked up again on each call and injected when missing; the method throws if
        // it still cannot be found. The show count is kept in the view's tag. Example: show, show
        // gives a count of 2 and the bar is visible; one hide gives 1 and it stays visible; a
        // second hide gives 0 and it is GONE; an extra hide is clamped at 0.
        mProgressBar = (ProgressBar) findViewById(R.id.activity_progressbar);

        if (mProgressBar == null) {
            injectProgressBar();
            if (mProgressBar == null) {
                throw new IllegalStateException("Could not inject progress bar");
            }
        }
        if (mProgressBar != null) {
            Object tag = mProgressBar.getTag(R.id.tag_progressbar);
            int counter = 0;
            if (tag != null) {
                counter = (Integer) tag;
            }
            switch (visibility) {
                case View.VISIBLE:
                    counter++;
                    mProgressBar.setTag(R.id.tag_progressbar, counter);
                    if (counter == 1) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.bringToFront();
                    }
                    break;
                case View.INVISIBLE:
                case View.GONE:
                    counter--;
                    counter = Math.max(counter, 0);
                    mProgressBar.setTag(R.id.tag_progressbar, counter);
                    if (counter == 0) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    break;
            }

        }
    }

    /**
     * Sets the visibility to gone and clears the counter to 0
     */
    public void setProgressBarForceHide() {
        // Does nothing until a progress bar has been found or injected. Resetting the count to 0
        // means the next show makes the bar visible at once.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
            mProgressBar.setTag(R.id.tag_progressbar, 0);
        }
    }

    public void showProgressBar() {
        setProgressBarVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {

        setProgressBarVisibility(View.GONE);
    }

    /**
     * Injects the progress bar once, after the first layout of the decor view.
     */
    public void registerProgressBarInjection() {
        // The listener removes itself after its first call, so the injection runs once, after the
        // first layout pass. The older removal method is used below Jelly Bean.
        final FrameLayout decorView = (FrameLayout)getWindow().getDecorView();

        ViewTreeObserver observer = decorView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                injectProgressBar();

                ViewTreeObserver observer = decorView.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    observer.removeOnGlobalLayoutListener(this);
                } else {
                    observer.removeGlobalOnLayoutListener(this);
                }
            }
        });

    }

    /**
     * Inject the progress bar programmatically if it's not included in the layout.
     */
    @SuppressWarnings("deprecation")
    protected void injectProgressBar() {
        // A bar that already exists under R.id.activity_progressbar is reused, so repeated calls
        // add no second bar. Otherwise a full-width, 4dp-tall indeterminate SmoothProgressBar is
        // built, starts GONE and is appended to the content frame. Either way, the bar is pinned
        // to the top and brought in front of its siblings.
        final FrameLayout decorView = (FrameLayout)getWindow().getDecorView();

        mProgressBar = (ProgressBar) decorView.findViewById(R.id.activity_progressbar);
        if (mProgressBar == null) {
            SmoothProgressDrawable.Builder builder = new SmoothProgressDrawable.Builder(this)
                    .speed(2.0f)
                    .progressiveStartSpeed(1.0f)
                    .progressiveStopSpeed(3.4f)
                    .interpolator(new AccelerateDecelerateInterpolator())
                    .sectionsCount(4)
                    .separatorLength(0)
                    .strokeWidth(dpToPx(5))
                    .reversed(true)
                    .mirrorMode(true)
                    .progressiveStart(false)
                    .gradients(false)
                    .colors(getResources().getIntArray(R.array.colors));

            SmoothProgressBar bar = new SmoothProgressBar(this, null);
            ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(4));
            bar.setId(R.id.activity_progressbar);
            bar.setIndeterminate(true);
            bar.setLayoutParams(lp);
            bar.setVisibility(View.GONE);
            bar.setIndeterminateDrawable(builder.build());

            ViewGroup content = (ViewGroup) decorView.findViewById(android.R.id.content);
            content.addView(bar);
            mProgressBar = bar;
        }

        mProgressBar.setY(0.0f);
        mProgressBar.bringToFront();
    }

    private class NetworkConnectionIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Check internet connection on network change
                OtoConnection otoConnection = new OtoConnection(BaseActionBarActivity.this);
                otoConnection.checkInternetConnection(null);

            } else if(intent.getAction().equals(RestError.NETWORK_ERROR)) {
                // Show explicit network dialog on error
                OtoConnection otoConnection = new OtoConnection(BaseActionBarActivity.this);
                otoConnection.showNoConnectionDialog(null);
            }
        }
    }

    protected void injectToolbar() {
        // Adds a full-width Toolbar to the content frame only when the layout has no view with
        // R.id.toolbar.
        final FrameLayout decorView = (FrameLayout)getWindow().getDecorView();

        Toolbar toolbar = (Toolbar) decorView.findViewById(R.id.toolbar);
        if (toolbar == null) {
            toolbar = new Toolbar(this);
            toolbar.setId(R.id.toolbar);
            toolbar.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            final ViewGroup content = (ViewGroup) decorView.findViewById(android.R.id.content);
            content.addView(toolbar);
        }
    }

    protected void switchActionBar2Toolbar() {
        // A view with R.id.toolbar that is not a Toolbar raises a ClassCastException, which is
        // ignored, so toolbar stays null and the support action bar is left unchanged. In menu
        // mode, the toolbar gets the bars icon as its navigation icon wired to onHomeClick;
        // without a toolbar, the action bar icon is used instead. In both cases the up arrow is
        // turned off. Otherwise the up arrow is enabled for back navigation.
        IconDrawable icon = new IconDrawable(this, OtoIcons.oto_bars)
                .actionBarSize()
                .colorRes(android.R.color.white);

        Toolbar toolbar = null;
        try {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if(toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        catch(ClassCastException e) {
            // nothing
        }

        // configure actionbar standard settings (home-button, etc.)
        if (setDisplayHomeAsMenuEnabled()) {

            if (toolbar != null) {
                toolbar.setNavigationIcon(icon);
                toolbar.setNavigationOnClickListener(this::onHomeClick);
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                if (toolbar == null) {
                    actionBar.setIcon(icon);
                }
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        } else {

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    // In menu mode this toggles a left sliding menu and returns false when there is none.
    // Otherwise it acts as back. When used as the toolbar's click listener, its return value is
    // dropped.
    public boolean onHomeClick(View view) {
        if (setDisplayHomeAsMenuEnabled()) {
            if (mSlidingMenuManager != null && mSlidingMenuManager.isLeft()) {
                mSlidingMenuManager.getMenu().toggle();
                return true;
            }
            return false;
        } else {
            onBackPressed();
            return true;
        }
    }

    // Scales by densityDpi / 160 and truncates toward zero. Example: 5dp at 480 dpi gives 5 * 3 =
    // 15px; 4dp at 420 dpi gives 4 * 2.625 = 10.5, which becomes 10px.
    public static int dpToPx(float value, Context context){
        Resources r = context.getResources();
        return (int) (value * (r.getDisplayMetrics().densityDpi / 160f));
    }

    public int dpToPx(float value){
        return dpToPx(value, this);
    }

    // The inverse of dpToPx, without truncation; 15px at 480 dpi gives 5.0dp.
    public static float pxToDp(float value, Context context){
        Resources r = context.getResources();
        return value / (r.getDisplayMetrics().densityDpi / 160f);
    }

    public float pxToDp(float value){
        return pxToDp(value, this);
    }

    // flag = true lets lint accept OR-combinations of these constants. SOURCE retention means the
    // annotation is gone at runtime.
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(
            flag = true,
            value = {
                    ACTIVE_SESSION,
                    APP_BOOTED,
                    APP_STATUS,
                    USER_LOGGED,
                    LOCATION_PERMISSIONS,
                    LOCATION_SERVICE,
            }
    )
    public @interface AccessRestriction {}

    protected IocApplication getBaseApplication() {
        // The cast assumes the application object is an IocApplication.
        return (IocApplication) getApplication();
    }
}
