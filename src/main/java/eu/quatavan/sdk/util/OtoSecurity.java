package eu.quatavan.sdk.util;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * The SDK's hashes, the app's own (lower case hex), so a password and a user hash match what the
 * server keeps for the app.
 */
public class OtoSecurity {

    public static String md5(String text) throws NoSuchAlgorithmException {
        return eu.quatavan.util.OtoSecurity.md5(text);
    }

    public static String sha1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return eu.quatavan.util.OtoSecurity.sha1(text);
    }
}
