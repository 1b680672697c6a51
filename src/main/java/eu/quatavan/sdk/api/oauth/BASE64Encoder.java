package eu.quatavan.sdk.api.oauth;

import android.util.Base64;

/**
 * Base64 of bytes in one line, as an OAuth signature is sent.
 */
public class BASE64Encoder {

    public String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
