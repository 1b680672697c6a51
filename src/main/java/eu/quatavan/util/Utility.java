package eu.quatavan.util;

import android.content.pm.PackageInfo;

import eu.quatavan.base.IocApplication;

import java.util.Iterator;
import java.util.Map;

/**
 * Small string, enum, bit and collection helpers.
 */
public class Utility {

    private Utility() {
    }

    /**
     * The installed app's package info (its version name goes with the older API's login).
     */
    public static PackageInfo getPackageInfo() {
        return IocApplication.getInstance().getPackageInfo();
    }

    /**
     * Joins the items' string values with glue between them, e.g. ("|", [1, 2, 3]) gives
     * "1|2|3". A null item gives "null"; no items give "".
     */
    public static String implode(String glue, Object[] items) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                builder.append(glue);
            }
            builder.append(items[i]);
        }
        return builder.toString();
    }

    public static String implode(String glue, int[] items) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                builder.append(glue);
            }
            builder.append(items[i]);
        }
        return builder.toString();
    }

    /**
     * The constant names of an enum in declaration order, so index i names values()[i].
     */
    public static String[] getNames(Class<? extends Enum<?>> enumClass) {
        Enum<?>[] constants = enumClass.getEnumConstants();
        String[] names = new String[constants.length];
        for (int i = 0; i < constants.length; i++) {
            names[i] = constants[i].name();
        }
        return names;
    }

    /**
     * Number of set bits, e.g. the day mask 0b011111 gives 5.
     */
    public static int popCount(int value) {
        return Integer.bitCount(value);
    }

    public static class Collections {

        private Collections() {
        }

        /**
         * Removes every entry whose value equals value.
         */
        public static <K, V> void removeValue(Map<K, V> map, Object value) {
            Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<K, V> entry = iterator.next();
                if (value == null ? entry.getValue() == null : value.equals(entry.getValue())) {
                    iterator.remove();
                }
            }
        }
    }
}
