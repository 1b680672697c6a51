/*
 * Driver and passenger roles. Each maps to a lowercase JSON name and carries a string resource id
 * for its label.
 */
package eu.quatavan.rest.model.common;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.R;

public enum Role {
    @SerializedName("driver")
    DRIVER(R.string.driver),
    @SerializedName("passenger")
    PASSENGER(R.string.passenger);

    private int mResId;

    private Role(int resId) {
        mResId = resId;
    }

    /**
     * Reads the constant's SerializedName by reflection, so it returns "driver" or "passenger",
     * matching the JSON value rather than name().
     */
    @Override
    public String toString() {
        try {
            return getClass().getDeclaredField(name()).getAnnotation(SerializedName.class).value();
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    public int getLabelResId() {
        return mResId;
    }

    /**
     * Next constant in declaration order, wrapping around. With two constants, DRIVER becomes
     * PASSENGER and PASSENGER becomes DRIVER.
     */
    public Role flip() {
        int n = (this.ordinal() + 1) % Role.values().length;
        return Role.values()[n];
    }

}
