/*
 * Computes a raw 20-byte HMAC-SHA1 digest in one static call; a new Mac is made on every call, so
 * no state is kept between calls.
 */
package eu.quatavan.sdk.api.oauth;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The HMAC-SHA1 of a text under a key, both taken as UTF-8.
 */
public class HMACSHA1 {

    public static byte[] getHmacSHA1(String text, String key)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA1");
        // Key and text are both encoded as UTF-8, so non-ASCII characters give the same bytes on
        // every platform.
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        return mac.doFinal(text.getBytes("UTF-8"));
    }
}
