/*
 * Lifecycle states with lowercase JSON names. NEW and ACTIVE map to Active.ENABLED, and DELETED
 * and ENDED map to Active.DISABLED. toString returns the JSON name by reflection, and isEnabled
 * and isDisabled read the mapped flag.
 */
package eu.quatavan.rest.model.common;

import com.google.gson.annotations.SerializedName;

public enum Status {
    @SerializedName("new")
    NEW(Active.ENABLED),
    @SerializedName("active")
    ACTIVE(Active.ENABLED),
    @SerializedName("deleted")
    DELETED(Active.DISABLED),
    @SerializedName("ended")
    ENDED(Active.DISABLED);

    private Active mActive;

    private Status(Active active) {
        mActive = active;
    }

    @Override
    public String toString() {
        try {
            return getClass().getDeclaredField(name()).getAnnotation(SerializedName.class).value();
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isEnabled() {
        return mActive == Active.ENABLED;
    }

    public boolean isDisabled() {
        return mActive == Active.DISABLED;
    }
}
