/*
 * Search modes that serialize as their SerializedName strings. toString returns that same string
 * by reflection, so POINT_ALL prints as "POINT_FROM|POINT_TO" and every other constant prints its
 * own name.
 */
package eu.quatavan.rest.model.common;

import com.google.gson.annotations.SerializedName;

public enum SearchType {
    @SerializedName("NO_SEARCH")
    NO_SEARCH,
    @SerializedName("ROUTE")
    ROUTE,
    @SerializedName("POINT_FROM")
    POINT_FROM,
    @SerializedName("POINT_TO")
    POINT_TO,
    @SerializedName("POINT_FROM|POINT_TO")
    POINT_ALL,
    @SerializedName("POINT_VIA")
    POINT_VIA;

    @Override
    public String toString() {
        try {
            return getClass().getDeclaredField(name()).getAnnotation(SerializedName.class).value();
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
