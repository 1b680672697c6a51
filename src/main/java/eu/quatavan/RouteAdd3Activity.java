/*
 * Runs a step-by-step route creation flow that ends by publishing the route. Each step is a
 * fragment in R.id.content and hands control back through gotoNextStep. Two AddRoute builders live
 * here for the whole activity, and every step fills them through getBuilderThere and
 * getBuilderBack. When the return builder is enabled, publishing posts it first and then the
 * outbound one. Back and the next button are locked while a request runs. On success the success
 * screen opens and this activity finishes, but a missing or unverified phone number first detours
 * through FillPhoneActivity.
 */
package eu.quatavan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.base.Base;
import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.model.home.HomeFragment;
import eu.quatavan.model.routeadd3.RouteAdd3BaseFragment;
import eu.quatavan.model.routeadd3.RouteAdd3RouteFragment;
import eu.quatavan.model.routeadd3.RouteAdd3SummaryFragment;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.rest.model.auth.AuthLogin;
import eu.quatavan.rest.model.route.RouteApi;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.rest.service.RestSubscriber;
import eu.quatavan.widget.OtoButton;

import retrofit.RetrofitError;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RouteAdd3Activity extends BaseActionBarActivity implements RouteAdd3BaseFragment.RouteAdd3ActivityListener {

    @BindView(R.id.loader) FrameLayout mLoader;
    /**
     * Not bound by ButterKnife; onViewCreated looks it up in the root view a step fragment passes
     * in, so it holds the button of the most recent step view, and publish needs it set.
     */
    OtoButton mBtnNext;

    /**
     * The step fragment shown in R.id.content; onBackPressed reads it again from the fragment
     * manager before each use.
     */
    private Fragment mFragment;
    /**
     * Fetched once when the activity is constructed; the phone checks in gotoNextStep and the
     * NON_PROFIT check in onCreate both use this object.
     */
    private OtoPreferences.User mMe = OtoPreferences.getInstance().getUser();
    /**
     * False only while publish has a request running, so the back key is ignored and the user
     * can't leave mid-request.
     */
    private boolean mCanGoBack = true;
    /**
     * Set once the return route has been posted. If the outbound request then fails, a retry posts
     * only the outbound route.
     */
    private boolean mBackPublished = false;
    private RouteApi.Builder.AddRoute mBuilderThere;
    private RouteApi.Builder.AddRoute mBuilderBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);

        mLoader.setVisibility(View.GONE);

        // prepare builders
        mBuilderThere = new RouteApi.Builder.AddRoute(true);
        mBuilderBack = new RouteApi.Builder.AddRoute(false);
        // nonProfit?
        mBuilderThere.setCompanyCar(mMe.hasFeature(AuthLogin.Feature.NON_PROFIT));
        // Both builders get the same company-car setting, taken from whether the user has the
        // NON_PROFIT feature.
        mBuilderBack.setCompanyCar(mMe.hasFeature(AuthLogin.Feature.NON_PROFIT));

        // first fragment
        mFragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // After a recreation the fragment manager has already restored the current step, so the
        // first step is created only when the container is empty; the launch extras become its
        // arguments, and any failure doing so is ignored.
        if (mFragment == null) {
            mFragment = new RouteAdd3RouteFragment();
            try {
                Bundle extras = getIntent().getExtras();
                mFragment.setArguments(extras);
            } catch (Exception e) { /* */ }
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, mFragment)
                .commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (!mCanGoBack) {
            return;
        }

        // send back to current fragment
        mFragment = getSupportFragmentManager().findFragmentById(R.id.content);
        boolean handled = false;
        // A step may consume back by returning true. Otherwise the activity hides the keyboard and
        // pops the previous step, or falls back to the default handling when the back stack is
        // empty.
        if (mFragment != null && mFragment instanceof BaseFragment.OnBackPressedFragment) {
            if (((BaseFragment.OnBackPressedFragment) mFragment).onBackPressed()) handled = true;
        }

        if (!handled) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);

                getSupportFragmentManager().popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Same request code used to start FillPhoneActivity in gotoNextStep; only RESULT_OK
        // continues to publish, any other result leaves the summary step open.
        if (requestCode == Base.getClass16BitHashCode(FillPhoneActivity.class)) {
            if (resultCode == RESULT_OK) {
                publish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onViewCreated(View rootView) {
        // Called by each step fragment once its view exists.
        mBtnNext = (OtoButton) rootView.findViewById(R.id.btn_next);
    }

    @Override
    public void gotoNextStep(RouteAdd3BaseFragment currentFragment) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);


        // The summary step ends the flow: with no phone or an unverified one, FillPhoneActivity is
        // started for a result and publishing waits for onActivityResult; otherwise publishing
        // starts at once.
        if (currentFragment instanceof RouteAdd3SummaryFragment) {
            // last screen, so publish or go to request for mobile phone
            if (!mMe.hasPhone() || !mMe.phoneVerified) {
                // ask for mobile number and post when result is ok
                startActivityForResult(
                        new Intent(RouteAdd3Activity.this, FillPhoneActivity.class),
                        Base.getClass16BitHashCode(FillPhoneActivity.class));
            } else {
                publish();
            }
        } else {
            // go to next fragment

            RouteAdd3BaseFragment nextFragment = currentFragment.next();

            // Any other step supplies its successor. The four animations slide forward on entry
            // and backwards on pop, and the transaction is added to the back stack under the
            // current step's class name so back returns to that step.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.push_left_in_slow,
                            R.anim.push_left_out_slow,
                            R.anim.push_right_in_slow,
                            R.anim.push_right_out_slow
                    )
                    .replace(R.id.content, nextFragment, nextFragment.getClass().getName())
                    .addToBackStack(currentFragment.getClass().getName())
                    .commit();
        }
    }

    /**
     * The step fragments read and fill these same two instances through the listener interface, so
     * values set in one step are seen by later steps and by publish.
     */
    @Override
    public RouteApi.Builder.AddRoute getBuilderThere() {
        return mBuilderThere;
    }

    @Override
    public RouteApi.Builder.AddRoute getBuilderBack() {
        return mBuilderBack;
    }

    void publish() {
        // One subscriber serves both branches, because either chain ends with the outbound route's
        // response.
        final RestSubscriber<RouteApi.RouteAddResponse> restSubscriberThere = new RestSubscriber<RouteApi.RouteAddResponse>() {
            @Override
            public void onNext(RouteApi.RouteAddResponse response) {
                // invalidate HomeFragment
                HomeFragment.invalidate(RouteAdd3Activity.this);

                Base.startActivityIfLogged(RouteAdd3Activity.this, RouteAddSuccessActivity.class);
                RouteAdd3Activity.this.finish();
            }

            @Override
            public void failure(RestError restError, RetrofitError retrofitError) {
                // On failure the lock from publish is undone so the user can go back or retry,
                // then the error is shown.
                mCanGoBack = true;
                mBtnNext.setEnabled(true);
                mLoader.setVisibility(View.GONE);

                restError.show();
            }
        };

        // Locks back, the next button and shows the loader until the subscriber's success or
        // failure.
        mCanGoBack = false;
        mBtnNext.setEnabled(false);
        mLoader.setVisibility(View.VISIBLE);

        // Example: with the return route enabled, the first publish posts return then outbound. If
        // return succeeds and outbound fails, mBackPublished is true, so the next publish takes
        // the else branch and posts only the outbound route.
        if (mBuilderBack.isEnabled() && !mBackPublished) {
            // subscribeOn runs the requests on the io scheduler wherever it sits in the chain,
            // while observeOn delivers onNext and failure on the main thread, where the views can
            // be touched.
            mBuilderBack.execute().flatMap( response -> { mBackPublished = true; return mBuilderThere.execute(); } )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(restSubscriberThere);
        } else {
            mBuilderThere.execute()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(restSubscriberThere);
        }
    }
}
