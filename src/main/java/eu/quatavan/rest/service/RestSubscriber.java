/*
 * An RxJava subscriber that routes Retrofit errors through RestError the same way RestCallback
 * does: subclass failure first, then a report while propagation stays on. Any other Throwable
 * skips failure and goes straight to ACRA and Crashlytics. Completion is ignored.
 */
package eu.quatavan.rest.service;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.acra.ACRA;

import retrofit.RetrofitError;

import rx.Subscriber;

public abstract class RestSubscriber<T> extends Subscriber<T> {
    @Override
    public void onCompleted() {
        // Do nothing.
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof RetrofitError) {
            RetrofitError error = (RetrofitError)e;
            RestError restError = new RestError(error);
            failure(restError, error);
            if (restError.mPropagate) {
                restError.report();
            }
        } else {
            // Non-Retrofit errors never reach the subclass's failure, so only the logging here
            // handles them.
            ACRA.getErrorReporter().putCustomData("message", "UNKNOWN: " + e.getMessage());
            ACRA.getErrorReporter().handleSilentException(e);

            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.recordException(e);
        }
    }

    public abstract void failure(RestError error, RetrofitError rawError);
}
