/*
 * Permission name strings, held as constants in a nested permission class so code can refer to
 * them.
 */
package eu.quatavan;

public final class Manifest {
    public static final class permission {
        public static final String INTERNET = "android.permission.INTERNET";
        public static final String MAPS_RECEIVE = "eu.quatavan.maps.permission.MAPS_RECEIVE";
        public static final String MQTT_RECEIVE = "eu.quatavan.permission.MQTT_RECEIVE";
    }
}
