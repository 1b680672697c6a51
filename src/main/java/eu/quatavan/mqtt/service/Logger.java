/*
 * Thin wrapper over Android's Log that tags every debug, warning and error line with the owning
 * class's canonical name.
 */
package eu.quatavan.mqtt.service;

import android.util.Log;

public class Logger {

    protected final String mTag;

    public Logger(Class<?> clazz) {
        mTag = clazz.getCanonicalName();
    }

    public void debug(String msg) {
        Log.d(mTag, msg);
    }

    public void warn(String msg) {
        Log.w(mTag, msg);
    }

    public void error(String msg) {
        Log.e(mTag, msg);
    }

    public void error(String msg, Throwable throwable) {
        Log.e(mTag, msg, throwable);
    }

    /**
     * Builds a fresh instance on each call; nothing is cached.
     */
    public static final Logger getLogger (Class<?> clazz) {
        return new Logger(clazz);
    }
}
