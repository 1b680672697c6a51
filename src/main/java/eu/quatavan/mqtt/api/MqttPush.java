/*
 * Common base for received pushes, carrying the "push" header with id, confirmation flag and
 * expiry. handle confirms the message with the server when asked and returns true when processing
 * should stop, so subclasses continue only on false. Push.confirm makes a blocking network call
 * that must run off the main thread; a failed call is retried later through ConfirmJob.
 */
package eu.quatavan.mqtt.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.base.IocApplication;
import eu.quatavan.lib.job.SimpleJob;
import eu.quatavan.mqtt.MqttMessage;
import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.rest.model.BooleanResponse;
import eu.quatavan.rest.model.user.UserApi;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.Validate;

import java.util.Date;

import org.acra.ACRA;

import retrofit.RetrofitError;

public abstract class MqttPush extends MqttMessage {

    private static final String TAG = MqttPush.class.getName();

    @SerializedName("push")
    public Push push;

    @Override
    public boolean handle(Context context) {

        // Pushes that do not ask for confirmation count as confirmed.
        boolean confirmed = true;

        if (push.mNeedsConfirm) {
            // Blocking network call; confirm rejects the main thread.
            confirmed = push.confirm();
        }

        Log.d(TAG, "handle: needsConfirm=" + push.mNeedsConfirm
                + ", dtExpire=" + (push.mDtExpire != null ? DateUtils.Format.SQL_DATETIME.format(push.mDtExpire) : null)
                + ", isValid=" + push.isValid()
                + ", confirmed=" + confirmed);

        // Returns true (no further handling) when the push is expired or could not be confirmed,
        // otherwise false
        return push.isExpired() || !confirmed;
    }

    @Override
    public int getId() {
        // Ids of 0 or below are reported as -1.
        return push.mId > 0 ? push.mId : -1;
    }

    @Override
    public boolean isValid(Context context) {
        return push.isValid();
    }

    /**
     * Job queued when a confirm call throws; it repeats the same server call from the job manager.
     */
    private static class ConfirmJob extends SimpleJob {
        int mId;

        public ConfirmJob(int mId) {
            this.mId = mId;
        }

        @Override
        public void onRun() throws Throwable {
            Log.d(TAG, "ConfirmJob: onRun");
            UserApi.confirmMqttMessage(this.mId);
        }
    }

    public static class Push {

        @SerializedName("id")
        private int mId;

        @SerializedName("needsConfirm")
        private boolean mNeedsConfirm;

        @SerializedName("dtExpire")
        private SqlDateTime mDtExpire;

        public Push(int mId, boolean mNeedsConfirm, SqlDateTime mDtExpire) {
            this.mId = mId;
            this.mNeedsConfirm = mNeedsConfirm;
            this.mDtExpire = mDtExpire;
        }

        public boolean isValid() {
            // No expiry means always valid; otherwise the push is valid until dtExpire, and at
            // exactly dtExpire it already counts as expired.
            return mDtExpire == null || mDtExpire.after(new Date(System.currentTimeMillis()));
        }

        public boolean isExpired() {
            return !isValid();
        }

        /**
         * Returns true for ids of 0 or below without calling the server, the server's boolean when
         * it answers (false for a null reply), and true after a RetrofitError once a ConfirmJob is
         * queued, so a network failure does not stop handling.
         */
        public boolean confirm() {
            Validate.notInMainThread("Cannot call this method on main thread.");
            boolean confirmed = true;
            try {

                if (mId > 0) {
                    BooleanResponse result = UserApi.confirmMqttMessage(mId);
                    return result != null && result.result;
                }
            } catch (RetrofitError e) {
                ACRA.getErrorReporter().handleSilentException(e);
                Log.e(TAG, "Exception on confirm, scheduling job", e);
                IocApplication.getInstance().getJobManager().addJob(new ConfirmJob(this.mId));
                return confirmed;
            }

            return confirmed;
        }

    }
}
