package eu.quatavan.rest.service;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.http.HttpRequest;

import retrofit.client.Request;

/**
 * OAuth consumer that signs Retrofit requests: sign(request) returns an HttpRequestAdapter whose
 * unwrap() is the signed retrofit.client.Request.
 */
public class RetrofitHttpOAuthConsumer extends AbstractOAuthConsumer {

    public RetrofitHttpOAuthConsumer(String consumerKey, String consumerSecret) {
        super(consumerKey, consumerSecret);
    }

    @Override
    protected HttpRequest wrap(Object request) {
        return new HttpRequestAdapter((Request) request);
    }
}
