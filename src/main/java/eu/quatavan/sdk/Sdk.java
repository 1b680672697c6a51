package eu.quatavan.sdk;

import android.content.Context;

import eu.quatavan.sdk.api.oauth.OAuth;

/**
 * The SDK's set-up by the app that embeds it: the OAuth consumer that signs the SDK's API calls.
 */
public class Sdk {

    public static void init(Context context, String consumerKey, String consumerSecret) {
        OAuth.getInstance().setConsumerKey(consumerKey);
        OAuth.getInstance().setConsumerSecret(consumerSecret);
    }
}
