/*
 * Signs older API URLs with OAuth 1.0 through one lazily created shared instance. setUrl adds the
 * protocol parameters and gathers the query and post values as sorted key=value strings. It signs
 * GET or POST plus that joined list with HMAC-SHA1 and puts the signature on the URL, so values
 * added after it are not signed.
 */
package eu.quatavan.api.oauth;

import android.util.Base64;

import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs an older API URL with OAuth 1.0 (HMAC-SHA1, no token) under the consumer that boot named.
 */
public class OAuth {

    private static OAuth mInstance;
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    public static OAuth getInstance() {
        if (mInstance == null) {
            mInstance = new OAuth();
        }
        return mInstance;
    }

    /**
     * Adds the oauth_* parameters and the signature of the sorted query and post parameters.
     */
    public void setUrl(OtoApiUrl url) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        url.put("oauth_consumer_key", ServiceFactory.getConsumerKey());
        // Masking clears the sign bit, so the nonce is never negative; -1 becomes
        // 9223372036854775807.
        url.put("oauth_nonce", String.valueOf(NONCE_RANDOM.nextLong() & Long.MAX_VALUE));
        url.put("oauth_signature_method", "HMAC-SHA1");
        url.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        url.put("oauth_version", "1.0");

        List<String> params = new ArrayList<>();
        for (Map.Entry<String, Object> entry : url.entrySet()) {
            params.add(entry.getKey() + "=" + entry.getValue());
        }
        for (Map.Entry<String, Object> entry : url.getPost().entrySet()) {
            params.add(entry.getKey() + "=" + entry.getValue());
        }
        // Whole key=value strings are sorted, which orders them mostly by key; URLEncoder writes
        // spaces as +, hence the swap to %20 below.
        Collections.sort(params);
        String base = (url.isPost() ? "POST" : "GET") + "&"
                + URLEncoder.encode(Utility.implode("&", params.toArray()), "UTF-8").replace("+", "%20");

        Mac mac = Mac.getInstance("HmacSHA1");
        // The trailing & stands for an empty token secret, since no token is used.
        mac.init(new SecretKeySpec((ServiceFactory.getConsumerSecret() + "&").getBytes("UTF-8"), "HmacSHA1"));
        url.put("oauth_signature", Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));
    }
}
