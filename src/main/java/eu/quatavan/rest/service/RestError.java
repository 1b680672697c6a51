/*
 * Wraps a RetrofitError with a display message, an HTTP status code and a propagate flag. It can
 * show the message as a toast and report the error, either as a NETWORK_ERROR broadcast or to ACRA
 * and Crashlytics. RestCallback and RestSubscriber read mPropagate after their own handling to
 * decide whether to call report.
 */
package eu.quatavan.rest.service;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.quatavan.base.IocApplication;
import eu.quatavan.rest.model.EmptyResponse;

import org.acra.ACRA;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

public class RestError {
    public static final int E_HTTP_NOT_ACCEPTABLE = 406;
    /**
     * Action of the broadcast that report sends for network failures, built from RestCallback's
     * class name.
     */
    public static final String NETWORK_ERROR = RestCallback.class.getCanonicalName()+".NETWORK_ERROR";

    boolean mPropagate;
    RetrofitError mError;
    String mMessage;
    int mCode;

    public RestError(RetrofitError error) {
        EmptyResponse emptyResponse = null;

        try {
            // Any parse failure is swallowed, leaving emptyResponse null. The message then falls
            // back to the Retrofit error text instead of the API's error list.
            emptyResponse = (EmptyResponse)error.getBodyAs(EmptyResponse.class);
        } catch (RuntimeException e) {

        }

        mError = error;
        mMessage = ((emptyResponse != null && emptyResponse.apiRequest != null) ? emptyResponse.apiRequest.getErrorsAsString() : error.getMessage());
        // 0 stands for "no HTTP response", as with network failures.
        mCode = ((error.getResponse() != null) ? error.getResponse().getStatus() : 0);
        // Only a 406 response starts with propagation off. Every other error, including ones
        // without a response, is reported unless stopPropagation is called.
        mPropagate = !(error.getResponse() != null && error.getResponse().getStatus() == E_HTTP_NOT_ACCEPTABLE);
    }

    public String getMessage() {
        return mMessage;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
            return getMessage();
    }

    public void show(Context context) {
        Toast.makeText(context, getMessage(), Toast.LENGTH_LONG).show();
    }

    public void show() {
        show(IocApplication.getAppContext());
    }

    public boolean isSilent() {
        // Repeats the constructor's 406 test, so later stopPropagation calls do not change the
        // result.
        return (mError.getResponse() != null && mError.getResponse().getStatus() == E_HTTP_NOT_ACCEPTABLE);
    }

    public void stopPropagation() {
        mPropagate = false;
    }

    public void report() {
        // Network errors only trigger a broadcast for listeners. The other three kinds are logged
        // as silent exceptions with context.
        switch (mError.getKind()) {
            case NETWORK:
                Intent intent = new Intent(NETWORK_ERROR);
                IocApplication.getAppContext().sendBroadcast(intent);
                break;

            case HTTP:
            case CONVERSION:
            case UNEXPECTED:
                String body = "[null]";
                try {
                    // Any failure here, such as no response, no body or a body of another type,
                    // leaves "[null]" as the reported body.
                    TypedByteArray bytes = (TypedByteArray)mError.getResponse().getBody();
                    body = new String(bytes.getBytes());
                } catch (Exception e) {

                }

                // Builds a summary like "HTTP, url=..., error=..., message=..." that both
                // reporters store under the msg key.
                String msg = mError.getKind().name();
                msg += ", url="+mError.getUrl();
                msg += ", error="+ mError.getMessage();
                msg += ", message="+getMessage();

                reportToAcra(msg, body);
                reportToCrashlytics(msg, body);
                break;
        }
    }

    private void reportToAcra(String msg, String body) {
        ACRA.getErrorReporter().putCustomData("msg", msg);
        ACRA.getErrorReporter().putCustomData("response", body);
        ACRA.getErrorReporter().handleSilentException(mError);
    }

    private void reportToCrashlytics(String msg, String body) {
        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.setCustomKey("msg", msg);
        firebaseCrashlytics.setCustomKey("response", body);
        // getClass() gives the runtime class, which is RestError unless a subclass is used.
        firebaseCrashlytics.setCustomKey("class", getClass().getSimpleName() );
        firebaseCrashlytics.recordException(mError);
    }
}
