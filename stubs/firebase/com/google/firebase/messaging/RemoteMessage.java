/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (the real SDK receives it from Google's
 * servers, which cannot be reached here): a message made from the extras of the intent that
 * FirebaseMessagingService receives. "from" is the sender; every other string extra, except the
 * reserved "google." ones, is an entry of the data map.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        mFrom = bundle.getString("from");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.startsWith("google.")) {
                mData.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
