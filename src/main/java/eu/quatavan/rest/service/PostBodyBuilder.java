/*
 * Collects key/value pairs and joins them as k=v&k2=v2, a form-encoded body. Keys are always
 * percent-encoded, values by default. writeTo sends the encoded text as UTF-8 bytes.
 */
package eu.quatavan.rest.service;

import com.google.gdata.util.common.base.PercentEscaper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class PostBodyBuilder {
    Map<String, String> mPosts = new HashMap<String, String>();
    /**
     * Letters and digits plus - . _ ~ stay as they are, and a space becomes %20 rather than +, so
     * "a b" turns into "a%20b".
     */
    PercentEscaper mEncoder = new PercentEscaper("-._~", false);

    public void put(String key, Object value) {
        // Null values are dropped rather than sent as "null". A repeated key replaces the earlier
        // value.
        if(value != null) {
            mPosts.put(key, String.valueOf(value));
        }
    }

    public String toString(boolean encode) {
        int i = 0;
        StringBuilder strb = new StringBuilder();
        // HashMap iteration order is unspecified, so the pairs may appear in a different order
        // than they were put.
        for(Map.Entry<String, String> entry : mPosts.entrySet()) {
            if(i > 0) {
                strb.append("&");
            }
            String value = entry.getValue();
            strb.append(percentEncode(entry.getKey()));
            strb.append("=");
            if(encode) {
                value = percentEncode(value);
            }
            strb.append(value);
            i++;
        }
        return strb.toString();
    }

    @Override
    public String toString() {
        return toString(true);
    }

    public void writeTo(OutputStream outputStream) throws IOException {
        String body = toString(true);
        byte[] bytes = body.getBytes(Charset.forName("UTF-8"));
        outputStream.write(bytes);
    }

    String percentEncode(String value) {
        return mEncoder.escape(value);
    }
}
