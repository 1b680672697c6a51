package eu.quatavan.util;

import android.os.Looper;
import android.text.TextUtils;

/**
 * Argument and state checks. Each method returns normally when the check passes and throws with
 * the given message when it fails.
 */
public class Validate {

    private Validate() {
    }

    /**
     * Fails when the condition holds, e.g. If(max < min, "max must be greater or equal min").
     */
    public static void If(boolean condition, String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notNullOrEmpty(String string, String message) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * A null number fails too.
     */
    public static void notZero(Number number, String message) {
        if (number == null || number.doubleValue() == 0) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * For blocking calls that must run on a background thread.
     */
    public static void notInMainThread(String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }
}
