package eu.quatavan.sdk.util;

import eu.quatavan.util.OtoSecurity;

/**
 * MD5 of a text in lower case hex.
 */
public class MD5 {

    public static String encode(String text) {
        return OtoSecurity.md5(text);
    }
}
