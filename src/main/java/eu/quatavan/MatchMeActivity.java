package eu.quatavan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import eu.quatavan.base.Base;
import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.model.home.HomeFragment;
import eu.quatavan.model.matchme.MatchMeBaseFragment;
import eu.quatavan.model.matchme.MatchMeRouteFragment;
import eu.quatavan.model.matchme.MatchMeSummaryFragment;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.rest.model.auth.AuthLogin;
import eu.quatavan.rest.model.route.RouteApi;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.rest.service.RestSubscriber;

import retrofit.RetrofitError;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Match-me wizard: route, start and end of work, days, type, summary. It publishes the trip to
 * work and the trip back, as RouteAdd3Activity does.
 */
public class MatchMeActivity extends BaseActionBarActivity implements MatchMeBaseFragment.MatchMeActivityListener {

    private MatchMeBaseFragment mFragment;
    private View mBtnNext;
    private OtoPreferences.User mMe = OtoPreferences.getInstance().getUser();
    private boolean mCanGoBack = true;
    private RouteApi.Builder.AddRoute mBuilderThere;
    private RouteApi.Builder.AddRoute mBuilderBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prepare builders; the end-of-work step fills the way back, so both legs are published
        mBuilderThere = new RouteApi.Builder.AddRoute(true);
        mBuilderBack = new RouteApi.Builder.AddRoute(true);
        // nonProfit?
        mBuilderThere.setCompanyCar(mMe.hasFeature(AuthLogin.Feature.NON_PROFIT));
        mBuilderBack.setCompanyCar(mMe.hasFeature(AuthLogin.Feature.NON_PROFIT));

        // first fragment
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null && !isFinishing()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MatchMeRouteFragment())
                    .commit();
        }
    }

    @Override
    protected int getContentLayoutResId() {
        // No layout; each step brings its own toolbar.
        return 0;
    }

    @Override
    public void onBackPressed() {
        if (!mCanGoBack) {
            return;
        }

        // send back to current fragment
        if (mFragment instanceof BaseFragment.OnBackPressedFragment
                && ((BaseFragment.OnBackPressedFragment) mFragment).onBackPressed()) {
            return;
        }

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            hideKeyboard();
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Base.getClass16BitHashCode(FillPhoneActivity.class)) {
            if (resultCode == RESULT_OK) {
                publish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onViewCreated(MatchMeBaseFragment fragment) {
        mFragment = fragment;
        mBtnNext = fragment.getView().findViewById(R.id.btn_next);
    }

    @Override
    public void gotoNextStep(MatchMeBaseFragment currentFragment) {
        hideKeyboard();

        if (currentFragment instanceof MatchMeSummaryFragment) {
            // last screen, so publish or go to request for mobile phone
            if (!mMe.hasPhone() || !mMe.phoneVerified) {
                // ask for mobile number and post when result is ok
                startActivityForResult(
                        new Intent(MatchMeActivity.this, FillPhoneActivity.class),
                        Base.getClass16BitHashCode(FillPhoneActivity.class));
            } else {
                publish();
            }
        } else {
            // go to next fragment
            MatchMeBaseFragment nextFragment = currentFragment.next();

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.push_left_in_slow,
                            R.anim.push_left_out_slow,
                            R.anim.push_right_in_slow,
                            R.anim.push_right_out_slow
                    )
                    .replace(android.R.id.content, nextFragment, nextFragment.getClass().getName())
                    .addToBackStack(currentFragment.getClass().getName())
                    .commit();
        }
    }

    @Override
    public RouteApi.Builder.AddRoute getBuilderThere() {
        return mBuilderThere;
    }

    @Override
    public RouteApi.Builder.AddRoute getBuilderBack() {
        return mBuilderBack;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    void publish() {
        final RestSubscriber<RouteApi.RouteAddResponse> restSubscriberThere = new RestSubscriber<RouteApi.RouteAddResponse>() {
            @Override
            public void onNext(RouteApi.RouteAddResponse response) {
                // invalidate HomeFragment
                HomeFragment.invalidate(MatchMeActivity.this);

                Base.startActivityIfLogged(MatchMeActivity.this, RouteAddSuccessActivity.class);
                MatchMeActivity.this.finish();
            }

            @Override
            public void failure(RestError restError, RetrofitError retrofitError) {
                mCanGoBack = true;
                mBtnNext.setEnabled(true);
                hideProgressBar();

                restError.show();
            }
        };

        mCanGoBack = false;
        mBtnNext.setEnabled(false);
        showProgressBar();

        // the way back first, then the way to work
        mBuilderBack.execute().flatMap( response -> mBuilderThere.execute() )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(restSubscriberThere);
    }
}
