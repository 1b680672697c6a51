/*
 * Runs one API call on a background thread and reports it back on the main thread. onPreExecute
 * starts a timeout watchdog and an optional progress dialog. doInBackground signs the URL with
 * OAuth, waits for connectivity, then makeRequest sends a POST body, a URL-encoded POST or a GET
 * through the client. Failures are stored in mException rather than thrown. onPostExecute, which
 * onCancelled also reaches with a null result, stops the watchdog, hides the dialog, shows a toast
 * when a context is set and passes the result and error to the listeners. The chainable setters
 * only affect a run if they are called before these callbacks read the fields.
 */
package eu.quatavan.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.http.AbstractHttpContent;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;

import eu.quatavan.R;
import eu.quatavan.api.oauth.OAuth;
import eu.quatavan.base.IocApplication;
import eu.quatavan.util.OtoConnection;
import eu.quatavan.util.Validate;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class OtoApiTask<T extends BaseApiResponse> extends AsyncTask<OtoApiUrl, Void, T> {

    private static final boolean logEnabled = false;
    private static final String TAG = OtoApiTask.class.getCanonicalName();

    /**
     * Watchdog length in milliseconds, shared by all tasks. init reads it, so changing it only
     * affects tasks constructed afterwards.
     */
    public static int TIMEOUT = 30000;

    private boolean mShowLoader;
    private Context mContext;
    private Class<T> mParseAsType;
    private BaseParserApiClient mClient;
    private AbstractHttpContent mPost;
    private OnApiResponseExListener<T> mExListener;
    private OnApiResponseListener mListener;
    private OtoApiException mException;
    /**
     * Started in onPreExecute and stopped in onPostExecute. If it runs out first, it cancels the
     * task.
     */
    private CountDownTimer mWatchdog;
    private ProgressDialog mProgress;

    /**
     * Turns signing off for the whole task. url.getDisableOAuth() can also skip signing for a
     * single URL.
     */
    private boolean mOAuthEnabled = true;

    public OtoApiTask() {
        init();
    }

    public OtoApiTask(Class<T> type) {
        mParseAsType = type;
        init();
    }

    public OtoApiTask(Class<T> type, OnApiResponseExListener<T> listener) {
        mParseAsType = type;
        mExListener = listener;
        init();
    }

    public OtoApiTask(Class<T> type, OnApiResponseExListener<T> listener, Context context) {
        mParseAsType = type;
        mExListener = listener;
        mContext = context;
        init();
    }

    public OtoApiTask(Class<T> type, OnApiResponseListener listener) {
        mParseAsType = type;
        mListener = listener;
        init();
    }

    public OtoApiTask(Class<T> type, OnApiResponseListener listener, Context context) {
        mParseAsType = type;
        mListener = listener;
        mContext = context;
        init();
    }

    /**
     * Every constructor calls this. If building the timer throws, the error is swallowed and
     * mWatchdog stays null, and onPreExecute and onPostExecute check for that.
     */
    protected void init() {
        try {
            // Cancels the task once TIMEOUT has elapsed
            mWatchdog = new CountDownTimer(TIMEOUT, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    try {
                        // cancel(true) interrupts the background thread, which ends the
                        // connectivity wait. AsyncTask then runs onCancelled instead of
                        // onPostExecute.
                        OtoApiTask.this.cancel(true);
                    } catch (Exception ignore) {
                    }
                }
            };
        } catch (Exception ignore) {
        }
    }

    public OtoApiTask<T> setParseAsType(Class<T> type) {
        mParseAsType = type;
        return this;
    }

    public OtoApiTask<T> setOnApiResponseExListener(OnApiResponseExListener<T> listener) {
        mExListener = listener;
        return this;
    }

    public OtoApiTask<T> setOnApiResponseListener(OnApiResponseListener listener) {
        mListener = listener;
        return this;
    }

    public OtoApiTask<T> setPost(AbstractHttpContent json) {
        this.mPost = json;
        return this;
    }

    public OtoApiTask<T> disableOAuth() {
        this.mOAuthEnabled = false;
        return this;
    }

    public OtoApiTask<T> setClient(BaseParserApiClient client) {
        this.mClient = client;
        return this;
    }

    public OtoApiTask<T> setContext(Context context) {
        this.mContext = context;
        return this;
    }

    public OtoApiTask<T> showLoader(boolean show) {
        this.mShowLoader = show;
        return this;
    }

    /**
     * Turns the loader on only for a non-null context, so startLoader's null check cannot throw on
     * this path.
     */
    public OtoApiTask<T> showLoaderForContext(Context context) {
        mContext = context;
        mShowLoader = context != null;
        return this;
    }

    /**
     * Creates a JSON client over a new NetHttpTransport the first time it is needed. Later calls
     * reuse the stored client.
     */
    public BaseParserApiClient getClient() {
        if (mClient == null) {
            HttpRequestFactory factory = new NetHttpTransport().createRequestFactory();
            mClient = new OtoJsonApiClient(factory);
        }
        return mClient;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mWatchdog != null) {
            mWatchdog.start();
        }
        if (mShowLoader) {
            startLoader();
        }
        // Clears the error before the background work starts, so the check after addOAuth sees
        // only signing failures.
        mException = null;
    }

    @Override
    protected T doInBackground(OtoApiUrl... urls) {

        // A call with no URL fails at urls[0] with an index error instead.
        if (urls.length > 1) {
            throw new RuntimeException("Can`t make multiple requests at one time");
        }

        OtoApiUrl url = urls[0];
        Validate.notNull(url, "url");

        // Signing failures are kept in mException, and the request is then not sent.
        if (mOAuthEnabled) {
            addOAuth(url);
        }
        if (mException != null) {
            return null;
        }
        // Wait until an internet connection is available
        OtoConnection conn = new OtoConnection(IocApplication.getAppContext());
        // Polls every 100 ms with no limit of its own. Interruption from cancel(true) ends this
        // wait.
        while (!conn.isInternetConnection()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return makeRequest(url);
    }

    /**
     * An explicit mPost body takes priority over the URL's own POST parameters; otherwise the call
     * is a GET. Each kind of exception is turned into an OtoApiException, and the possibly null
     * response is returned.
     */
    protected T makeRequest(OtoApiUrl url) {

        Log.d(TAG, url.toString());
        BaseParserApiClient client = getClient();
        T response = null;
        try {
            if (mPost != null) {
                response = client.executePost(url, mPost, mParseAsType);
            } else if (url.isPost()) {
                Map<String, Object> params = url.getPost();
                response = client.executePost(url, new UrlEncodedContent(params), mParseAsType);
            } else {
                response = client.executeGet(url, mParseAsType);
            }
        } catch (UnknownHostException e) {
            mException = new OtoApiException(OtoApiException.Error.NO_CONNECTION, e);
            // A host that cannot be resolved also cancels the task, so the result reaches the
            // listeners through onCancelled as null.
            this.cancel(true);
        } catch (EOFException e) {
            mException = new OtoApiException(OtoApiException.Error.EMPTY_RESPONSE, e);
        } catch (HttpResponseException e) {
            mException = new OtoApiException(OtoApiException.Error.SERVER_ERROR, e);
        } catch (IOException e) {
            mException = new OtoApiException(e);
        } catch (IllegalArgumentException | IllegalStateException e) {
            mException = new OtoApiException(e);
        } catch (Exception e) {
            mException = new OtoApiException(e);
        }
        // A null response with no caught error is reported as EMPTY_RESPONSE. A parsed response
        // whose isFailed() is true is still returned, together with an error built from it.
        if (response == null) {
            if (mException == null) {
                mException = new OtoApiException(OtoApiException.Error.EMPTY_RESPONSE);
            }
        } else if (response.isFailed()) {
            mException = new OtoApiException(response);
        }
        return response;
    }

    @Override
    protected void onPostExecute(final T result) {

        super.onPostExecute(result);
        if (mWatchdog != null) {
            mWatchdog.cancel();
        }
        hideLoader();

        // The toast shows the error message only when a context is present; the listeners are
        // notified either way.
        if (mException != null) {
            handleException(mException);
            if (mContext != null) {
                Toast.makeText(mContext, mException.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // If both listeners are set, both are called, the typed one first. The result is null
        // after errors such as signing failures, and after cancellation.
        if (mExListener != null) {
            mExListener.onApiResponse(result, mException);
        }
        if (mListener != null) {
            mListener.onApiResponse(result, mException);
        }
    }

    /**
     * Runs on the main thread after cancellation and reuses onPostExecute with a null result. For
     * example, if the watchdog fires after 30000 ms while the task is still waiting for
     * connectivity, mException is still null, so the listeners receive (null, null). The second
     * hideLoader call inside onPostExecute does nothing because mProgress is already null.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        hideLoader();
        onPostExecute(null);
    }

    /**
     * Signs the URL through the OAuth singleton unless the URL opts out. Any exception is stored,
     * which makes doInBackground return null before anything is sent.
     */
    private void addOAuth(OtoApiUrl url) {
        if (!url.getDisableOAuth()) {
            try {
                OAuth.getInstance().setUrl(url);
            } catch (InvalidKeyException ex) {
                mException = new OtoApiException(ex);
            } catch (UnsupportedEncodingException ex) {
                mException = new OtoApiException(ex);
            } catch (NoSuchAlgorithmException ex) {
                mException = new OtoApiException(ex);
            } catch (Exception ex) {
                mException = new OtoApiException(ex);
            }
        }
    }

    private void handleException(Exception ex) {
    }

    /**
     * The dialog cannot be dismissed by the user; only hideLoader closes it. The message text
     * comes from the application context, not mContext.
     */
    private void startLoader() {
        if (mContext == null) {
            throw new IllegalStateException("Can`t start loader when context is null");
        }
        mProgress = new ProgressDialog(mContext);
        mProgress.setMessage(IocApplication.getAppContext().getString(R.string.please_wait));
        mProgress.setCancelable(false);
        mProgress.show();
    }

    /**
     * Setting mProgress to null makes repeated calls harmless, as happens on the cancel path.
     */
    private void hideLoader() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * These static shortcuts mirror the constructors, letting the response type be inferred from
     * parseAs.
     */
    public static <U extends BaseApiResponse> OtoApiTask<U> factory(Class<U> parseAs, OnApiResponseExListener<U> listener) {
        return new OtoApiTask<U>(parseAs, listener);
    }

    public static <U extends BaseApiResponse> OtoApiTask<U> factory(Class<U> parseAs, OnApiResponseListener listener) {
        return new OtoApiTask<U>(parseAs, listener);
    }

    public static <U extends BaseApiResponse> OtoApiTask<U> factory(Class<U> parseAs, OnApiResponseExListener<U> listener, Context context) {
        return new OtoApiTask<U>(parseAs, listener, context);
    }

    public static <U extends BaseApiResponse> OtoApiTask<U> factory(Class<U> parseAs, OnApiResponseListener listener, Context context) {
        return new OtoApiTask<U>(parseAs, listener, context);
    }

    /**
     * Receives the parsed result and the error. Either one, or both, can be null.
     */
    public interface OnApiResponseExListener<T> {
        public void onApiResponse(T res, OtoApiException ex);
    }

    /**
     * Untyped variant fixed to BaseApiResponse, so one listener can serve tasks of any response
     * type.
     */
    public interface OnApiResponseListener extends OnApiResponseExListener<BaseApiResponse> {
        public void onApiResponse(BaseApiResponse res, OtoApiException ex);
    }
}
