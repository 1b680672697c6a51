/*
 * An OkClient that OAuth-signs each Retrofit request with the given consumer before sending it
 * through OkHttp. Any signing failure is turned into an IOException, so Retrofit treats the call
 * as a network failure. RestError.report then answers that with a NETWORK_ERROR broadcast rather
 * than a crash report.
 */
package eu.quatavan.rest.service;

import android.util.Log;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;

public class SigningOkClient extends OkClient {
    private static final String TAG = SigningOkClient.class.getCanonicalName();
    private final RetrofitHttpOAuthConsumer mOAuthConsumer;

    /**
     * Uses OkClient's default OkHttp client, so the timeouts ServiceFactory sets do not apply.
     */
    public SigningOkClient(RetrofitHttpOAuthConsumer consumer) {
        mOAuthConsumer = consumer;
    }

    /**
     * ServiceFactory passes a client with its connect and read timeouts already set, and this
     * client carries them into every signed call.
     */
    public SigningOkClient(OkHttpClient client, RetrofitHttpOAuthConsumer consumer) {
        super(client);
        mOAuthConsumer = consumer;
    }

    @Override
    public Response execute(Request request) throws IOException {
        try {
            // The cast relies on sign() returning the HttpRequestAdapter that wraps a Retrofit
            // Request. If signing throws, the exception is logged and rethrown as an IOException,
            // so the request is not sent.
            request = (Request)((HttpRequestAdapter)mOAuthConsumer.sign(request)).unwrap();
        } catch (OAuthMessageSignerException e) {
            Log.e(TAG, "OAuthMessageSignerException: "+e);
            throw new IOException("OAuthMessageSignerException: "+e, e);
        } catch (OAuthExpectationFailedException e) {
            Log.e(TAG, "OAuthExpectationFailedException: "+e);
            throw new IOException("OAuthExpectationFailedException: "+e, e);
        } catch (OAuthCommunicationException e) {
            Log.e(TAG, "OAuthCommunicationException: "+e);
            throw new IOException("OAuthCommunicationException: "+e, e);
        }
        // Sends the signed request, which may be a different object from the one passed in.
        return super.execute(request);
    }
}
