package eu.quatavan.rest.model.user;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;

/**
 * The user's answer to a request to share the position. Sent as a form field, so toString gives
 * the wire value.
 */
public enum UserPositionPrivilege {

    @SerializedName("accepted") ACCEPTED,
    @SerializedName("declined") DECLINED;

    @Override
    public String toString() {
        try {
            Field field = UserPositionPrivilege.class.getDeclaredField(name());
            SerializedName annotation = field.getAnnotation(SerializedName.class);
            return annotation.value();
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
